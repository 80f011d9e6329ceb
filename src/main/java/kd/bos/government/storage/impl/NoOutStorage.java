/*
 * Implements every Storage method as a no-op. The two write methods and clearHistoryData return
 * without touching their arguments. List and map queries return the shared immutable empty
 * collections. JSON queries build a new empty fastjson object or array on each call.
 */
package kd.bos.government.storage.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageRequest;

/**
 * Storage for types that keep no monitoring data (DB and unknown types): writes are dropped and
 * every query answers empty, never null.
 */
public class NoOutStorage implements Storage {

    /**
     * Requests are ignored. A reporter whose batch reaches this storage loses it without an error,
     * and null or empty lists are accepted alike.
     */
    @Override
    public void execute(List<StorageRequest> storageRequests) {

    }

    @Override
    public void asyncExecute(List<StorageRequest> storageRequests) {

    }

    @Override
    public List<Map<String, Object>> queryTopology(Date from, Date to, String instance) {
        // Collections.emptyList is immutable, so a caller that adds rows to this result gets
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public List<Map<String, Object>> queryServiceInstTopology(Date from, Date to, String instance) {
        return Collections.emptyList();
    }

    /**
     * Nothing is retained, so there is nothing to expire. Any days value, including zero or a
     * negative one, is accepted.
     */
    @Override
    public void clearHistoryData(int days) {

    }

    @Override
    public Map<String, Map<String, Object>> apiCallStats(Date from, Date to, String apiName, String apiType) {
        return Collections.emptyMap();
    }

    @Override
    public List<Map<String, Object>> apiCallDetail(Date from, Date to, String apiName) {
        return Collections.emptyList();
    }

    @Override
    public List<Map<String, Object>> eventData(Date from, Date to, Map<String, String> params) {
        return Collections.emptyList();
    }

    @Override
    public Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> map) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Object> traceList(Date from, Date to, Map<String, String> params) {
        // Immutable empty map: callers see no trace entries, and every key lookup returns null.
        return Collections.emptyMap();
    }

    @Override
    public JSONObject queryMetrics(Map<String, Object> params) {
        // A fresh JSONObject on every call, unlike the shared empty collections. Callers may put
        // keys into it without affecting later calls.
        return new JSONObject();
    }

    @Override
    public JSONArray queryTenantMetrics(Map<String, Object> params) {
        return new JSONArray();
    }

    @Override
    public JSONObject queryTopo(Date from, Date to, String source, String target, String minDuration) {
        return new JSONObject();
    }

    @Override
    public JSONObject queryTopoServiceInstances(Date from, Date to, String source, String target, String minDuration) {
        return new JSONObject();
    }

    @Override
    public JSONObject queryInvokeDetail(Date from, Date to, String source, String target, String orderType,
        int topLine, int usedTime, String rangeOrder) {
        return new JSONObject();
    }

    @Override
    public JSONObject queryApiInvoker(Date from, Date to, String source, String target, String apiName) {
        return new JSONObject();
    }

    @Override
    public JSONObject queryComponentTopo(Date from, Date to, String source, String target, String type) {
        return new JSONObject();
    }

    @Override
    public JSONObject queryComponentInvoker(Date from, Date to, String source, String target, String type,
        String apiName) {
        return new JSONObject();
    }
}
