package kd.bos.government.storage;

/**
 * A write request handed to Storage.execute and asyncExecute. Each storage accepts its own kind:
 * the Elasticsearch storage takes requests that are also IndexRequests.
 */
public interface StorageRequest {
}
