// Stand-in for the platform's kd.bos.govern.StorageExtensionSearcher: reads stored data page by page.
package kd.bos.govern;

/**
 * Reads stored data matching a condition and hands it to the condition's consumer.
 */
public interface StorageExtensionSearcher {

    void queryByScroll(SearcherCondition condition);
}
