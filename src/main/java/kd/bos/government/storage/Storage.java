package kd.bos.government.storage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes the reported monitoring data and answers the monitor's read queries. StorageFactory hands
 * out one implementation per storage type.
 */
public interface Storage {

    /**
     * 同步写入
     *
     * @param storageRequests 写入请求
     */
    void execute(List<StorageRequest> storageRequests);

    /**
     * 异步写入
     *
     * @param storageRequests 写入请求
     */
    void asyncExecute(List<StorageRequest> storageRequests);

    /**
     * 服务拓扑
     *
     * @param from
     * @param to
     * @param instance
     * @return
     */
    List<Map<String, Object>> queryTopology(Date from, Date to, String instance);

    /**
     * 服务实例拓扑
     *
     * @param from
     * @param to
     * @param instance
     * @return
     */
    List<Map<String, Object>> queryServiceInstTopology(Date from, Date to, String instance);

    /**
     * 清理过期数据
     *
     * @param days 保留天数
     */
    void clearHistoryData(int days);

    /**
     * 接口地图聚合统计
     *
     * @param from
     * @param to
     * @param apiName
     * @param apiType
     * @return
     */
    Map<String, Map<String, Object>> apiCallStats(Date from, Date to, String apiName, String apiType);

    /**
     * 接口调用详情
     *
     * @param from
     * @param to
     * @param apiName
     * @return
     */
    List<Map<String, Object>> apiCallDetail(Date from, Date to, String apiName);

    /**
     * 事件数据查询
     *
     * @param from
     * @param to
     * @param params
     * @return
     */
    List<Map<String, Object>> eventData(Date from, Date to, Map<String, String> params);

    /**
     * 限流链路数据
     *
     * @param map
     * @return
     */
    Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> map);

    /**
     * 调用链查询
     *
     * @param from
     * @param to
     * @param params
     * @return
     */
    Map<String, Object> traceList(Date from, Date to, Map<String, String> params);

    /**
     * JVM指标查询
     *
     * @param params
     * @return
     */
    JSONObject queryMetrics(Map<String, Object> params);

    /**
     * 租户指标查询
     *
     * @param params
     * @return
     */
    JSONArray queryTenantMetrics(Map<String, Object> params);

    /**
     * 拓扑图
     *
     * @param from
     * @param to
     * @param source
     * @param target
     * @param minDuration
     * @return
     */
    JSONObject queryTopo(Date from, Date to, String source, String target, String minDuration);

    /**
     * 拓扑图服务实例
     *
     * @param from
     * @param to
     * @param source
     * @param target
     * @param minDuration
     * @return
     */
    JSONObject queryTopoServiceInstances(Date from, Date to, String source, String target, String minDuration);

    /**
     * 调用详情
     *
     * @param from
     * @param to
     * @param source
     * @param target
     * @param orderType
     * @param topLine
     * @param usedTime
     * @param rangeOrder
     * @return
     */
    JSONObject queryInvokeDetail(Date from, Date to, String source, String target, String orderType,
        int topLine, int usedTime, String rangeOrder);

    /**
     * 接口调用方
     *
     * @param from
     * @param to
     * @param source
     * @param target
     * @param apiName
     * @return
     */
    JSONObject queryApiInvoker(Date from, Date to, String source, String target, String apiName);

    /**
     * 组件拓扑
     *
     * @param from
     * @param to
     * @param source
     * @param target
     * @param type
     * @return
     */
    JSONObject queryComponentTopo(Date from, Date to, String source, String target, String type);

    /**
     * 组件调用方
     *
     * @param from
     * @param to
     * @param source
     * @param target
     * @param type
     * @param apiName
     * @return
     */
    JSONObject queryComponentInvoker(Date from, Date to, String source, String target, String type,
        String apiName);
}
