package kd.bos.government.storage.impl.elasticsearch;

import kd.bos.govern.StorageExtensionSearcher;
import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.storage.impl.elasticsearch.client.ExtensionHighLevelAccessClient;

/**
 * Hands out the scroll searcher over Elasticsearch. It is built on the first call, from the
 * connection settings in the system properties, and shared afterwards.
 */
public class ExtensionElasticsearchClientFactory {

    private static volatile ExtensionHighLevelAccessClient searcher;

    /**
     * @return 扩展查询实例
     */
    public static StorageExtensionSearcher getStorageExtensionSearcher() {
        if (searcher == null) {
            synchronized (ExtensionElasticsearchClientFactory.class) {
                if (searcher == null) {
                    searcher = new ExtensionHighLevelAccessClient(new ElasticsearchConfig());
                }
            }
        }
        return searcher;
    }
}
