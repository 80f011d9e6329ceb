// Stand-in for the platform's kd.bos.govern.StorageSearcherRegister: holds the registered scroll searcher.
package kd.bos.govern;

/**
 * The searcher a plug-in registers and the host reads.
 */
public class StorageSearcherRegister {
    private static volatile StorageExtensionSearcher esImpl;

    public static StorageExtensionSearcher getEsImpl() {
        return esImpl;
    }

    public static void setEsImpl(StorageExtensionSearcher esImpl) {
        StorageSearcherRegister.esImpl = esImpl;
    }
}
