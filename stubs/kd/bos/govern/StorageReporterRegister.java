// Stand-in for the platform's kd.bos.govern.StorageReporterRegister: holds the reporter of each storage kind.
package kd.bos.govern;

/**
 * The reporters a plug-in registers and the host reads.
 */
public class StorageReporterRegister {
    private static volatile StorageReporter esImpl;
    private static volatile StorageReporter dbImpl;
    private static volatile StorageReporter mcImpl;
    private static volatile StorageReporter kafkaImpl;
    private static volatile StorageReporter ckImpl;

    public static StorageReporter getEsImpl() {
        return esImpl;
    }

    public static void setEsImpl(StorageReporter esImpl) {
        StorageReporterRegister.esImpl = esImpl;
    }

    public static StorageReporter getDbImpl() {
        return dbImpl;
    }

    public static void setDbImpl(StorageReporter dbImpl) {
        StorageReporterRegister.dbImpl = dbImpl;
    }

    public static StorageReporter getMcImpl() {
        return mcImpl;
    }

    public static void setMcImpl(StorageReporter mcImpl) {
        StorageReporterRegister.mcImpl = mcImpl;
    }

    public static StorageReporter getKafkaImpl() {
        return kafkaImpl;
    }

    public static void setKafkaImpl(StorageReporter kafkaImpl) {
        StorageReporterRegister.kafkaImpl = kafkaImpl;
    }

    public static StorageReporter getCKImpl() {
        return ckImpl;
    }

    public static void setCKImpl(StorageReporter ckImpl) {
        StorageReporterRegister.ckImpl = ckImpl;
    }
}
