// Stand-in for the platform's kd.bos.govern.StorageType: the storage kinds monitoring data can go to.
package kd.bos.govern;

/**
 * Storage kinds.
 */
public enum StorageType {
    DB, ELASTICSEARCH, CK;

    /**
     * The type whose name matches, ignoring case; null or an unknown name gives DB.
     */
    public static StorageType getStorageType(String name) {
        for (StorageType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return DB;
    }
}
