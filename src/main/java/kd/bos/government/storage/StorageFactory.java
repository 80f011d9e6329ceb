/*
 * Maps each storage type to one shared Storage instance, creating it on first request and caching
 * it for later callers; DB and any unmatched type get NoOutStorage.
 */
package kd.bos.government.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.govern.StorageType;
import kd.bos.government.storage.impl.NoOutStorage;
import kd.bos.government.storage.impl.clickhouse.ClickhouseStorage;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchStorage;

/**
 * 存储工厂类 为其他地方提供Storage存储对象的获取方式
 **/
public class StorageFactory {

    private static final Map<StorageType, Storage> storagePool = new ConcurrentHashMap<>(8);

    /**
     * 根据存储类型获取具体实现的实例
     *
     * @param storageType 存储类型
     * @return 具体实现
     */
    public static Storage getStorage(StorageType storageType) {

        // computeIfAbsent builds at most one instance per type, even under concurrent calls; a
        // null type throws NullPointerException, since ConcurrentHashMap rejects null keys.
        return storagePool.computeIfAbsent(storageType, k -> {

            if (storageType == StorageType.DB) {
                return new NoOutStorage();
            } else if (storageType == StorageType.ELASTICSEARCH) {
                return new ElasticsearchStorage();
            } else if (storageType == StorageType.CK) {
                return new ClickhouseStorage();
            } else {
                // Any other type falls back to the same class as DB.
                return new NoOutStorage();
            }
        });
    }
}
