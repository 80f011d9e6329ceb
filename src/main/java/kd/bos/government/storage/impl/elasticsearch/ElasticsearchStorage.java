package kd.bos.government.storage.impl.elasticsearch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.government.storage.StorageRequest;
import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.storage.impl.elasticsearch.client.HighLevelAccessClient;

/**
 * The storage of type ELASTICSEARCH. Every call goes to one HighLevelAccessClient built from the
 * connection settings in the system properties.
 */
public class ElasticsearchStorage implements ElasticsearchClient {

    private final ElasticsearchClient client;

    public ElasticsearchStorage() {
        client = new HighLevelAccessClient(new ElasticsearchConfig());
    }

    @Override
    public void execute(List<StorageRequest> storageRequests) {
        client.execute(storageRequests);
    }

    @Override
    public void asyncExecute(List<StorageRequest> storageRequests) {
        client.asyncExecute(storageRequests);
    }

    @Override
    public List<Map<String, Object>> queryTopology(Date from, Date to, String instance) {
        return client.queryTopology(from, to, instance);
    }

    @Override
    public List<Map<String, Object>> queryServiceInstTopology(Date from, Date to, String instance) {
        return client.queryServiceInstTopology(from, to, instance);
    }

    @Override
    public void clearHistoryData(int days) {
        client.clearHistoryData(days);
    }

    @Override
    public Map<String, Map<String, Object>> apiCallStats(Date from, Date to, String apiName, String apiType) {
        return client.apiCallStats(from, to, apiName, apiType);
    }

    @Override
    public List<Map<String, Object>> apiCallDetail(Date from, Date to, String apiName) {
        return client.apiCallDetail(from, to, apiName);
    }

    @Override
    public List<Map<String, Object>> eventData(Date from, Date to, Map<String, String> params) {
        return client.eventData(from, to, params);
    }

    @Override
    public Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> map) {
        return client.queryArmorLinkData(map);
    }

    @Override
    public Map<String, Object> traceList(Date from, Date to, Map<String, String> params) {
        return client.traceList(from, to, params);
    }

    @Override
    public JSONObject queryMetrics(Map<String, Object> params) {
        return client.queryMetrics(params);
    }

    @Override
    public JSONArray queryTenantMetrics(Map<String, Object> params) {
        return client.queryTenantMetrics(params);
    }

    @Override
    public JSONObject queryTopo(Date from, Date to, String source, String target, String minDuration) {
        return client.queryTopo(from, to, source, target, minDuration);
    }

    @Override
    public JSONObject queryTopoServiceInstances(Date from, Date to, String source, String target, String minDuration) {
        return client.queryTopoServiceInstances(from, to, source, target, minDuration);
    }

    @Override
    public JSONObject queryInvokeDetail(Date from, Date to, String source, String target, String orderType,
        int topLine, int usedTime, String rangeOrder) {
        return client.queryInvokeDetail(from, to, source, target, orderType, topLine, usedTime, rangeOrder);
    }

    @Override
    public JSONObject queryApiInvoker(Date from, Date to, String source, String target, String apiName) {
        return client.queryApiInvoker(from, to, source, target, apiName);
    }

    @Override
    public JSONObject queryComponentTopo(Date from, Date to, String source, String target, String type) {
        return client.queryComponentTopo(from, to, source, target, type);
    }

    @Override
    public JSONObject queryComponentInvoker(Date from, Date to, String source, String target, String type,
        String apiName) {
        return client.queryComponentInvoker(from, to, source, target, type, apiName);
    }
}
