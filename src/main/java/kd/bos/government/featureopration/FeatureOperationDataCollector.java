package kd.bos.government.featureopration;

/**
 * Collects feature operation data and script data.
 */
public interface FeatureOperationDataCollector {

    /**
     * 上报特性操作数据
     *
     * @param data 特性操作数据
     */
    void record(FeatureOperationData data);

    /**
     * 上报脚本数据
     *
     * @param jsonStr 脚本数据（JSON）
     */
    void _reportScriptData(String jsonStr);
}
