package kd.bos.government;

/**
 * Index name prefixes of the monitoring data. A daily index is the prefix followed by the day as
 * yyyy-MM-dd, e.g. "apm_apicalldata_2024-05-01". The retention task recognises an index by the
 * first prefix its name contains, so no prefix contains another one.
 */
public class Constant {

    /**
     * 微服务调用（TopologyServiceData）
     */
    public static final String TOPOLOGY_SERVICE_PRE = "apm_serviceinstancerelation_";

    /**
     * 微服务实例内部调用（TopologyData）
     */
    public static final String TOPOLOGY_PRE = "apm_servicerelation_";

    /**
     * 接口调用（APICallData）
     */
    public static final String API_CALL_DATA = "apm_apicalldata_";

    /**
     * 限流链路数据（NodeVo）
     */
    public static final String ARMOR_LINK_DATA = "apm_armorlinkdata_";

    /**
     * 调用链（SwordSpan）; the system property trace.sword.es.index replaces it.
     */
    public static final String SWORD_SPAN_DATA = "apm_span_";

    /**
     * JVM指标（MetricsPoJo）
     */
    public static final String METRIC_INDEX_PRE = "apm_metrics_";

    /**
     * 事件数据（EventData）
     */
    public static final String EVENT_DATA_INDEX_PRE = "apm_eventdata_";

    /**
     * 多租户线程池指标（ThreadPoolMetricPojo）
     */
    public static final String MULTI_TENANT_INDEX_PRE = "apm_multitenant_";
}
