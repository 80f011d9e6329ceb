/*
 * Serves monitoring reads by building ClickHouse query strings with ClickHouseQueryBuilder,
 * running them through one ClickhouseRepository, and reshaping the rows into maps and fastjson
 * objects for callers of Storage. Most readers catch any exception, log it and return the empty
 * container they started with, while traceList lets query failures propagate. traceList turns span
 * rows into a filtered list and builds a timing tree for the first matching trace, either by
 * grouping rows by parent id in one pass or by rescanning the rows for each node's children. Both
 * tree builders write the instance field position and call computerNodePosition to place each span
 * as start and end percentages of the root span. queryTopo folds component-to-destination
 * statistics into node and edge sets and attaches the cluster's active nodes.
 */
package kd.bos.government.storage.impl.clickhouse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.framework.instance.ClusterInstances;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageRequest;
import kd.bos.government.storage.impl.clickhouse.serviceinstancerelation.Component;
import kd.bos.government.storage.impl.clickhouse.serviceinstancerelation.DestService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class ClickhouseStorage implements Storage {

    private static final String DURATION = "duration";
    private static final String CHILDREN = "children";
    private static final String PARENT_ID = "parentId";
    private static final String ID = "id";
    /**
     * Sits between the instance count and a newline in topology labels, so a component named ab
     * with three instances is labelled "3{#node#}\nab".
     */
    private static final String NODE_PLACEHOLDER = "{#node#}";

    private static final Log logger = LogFactory.getLog(ClickhouseStorage.class);

    /**
     * Running duration sum kept across a tree walk: reset at the root to its duration minus its
     * direct children's durations, then increased by each visited node's own duration less its
     * children's total. It lives on the instance, so every trace query on the same object
     * overwrites it.
     */
    private float position = 0;

    /**
     * Created once per storage object; every query in this class goes through this one repository.
     */
    private ClickhouseRepository ckRepository = new ClickhouseRepository();

    /**
     * Metric keys are split on this symbol, taking part 0 as the ip and part 1 as the source, so
     * "host-cpu" yields ip "host" and source "cpu".
     */
    private static final String METRIC_SPLIT_SYMBOL = "-";

    public ClickhouseStorage() {

    }

    @Override
    public void execute(List<StorageRequest> storageRequests) {

    }

    @Override
    public void asyncExecute(List<StorageRequest> storageRequests) {

    }

    @Override
    public List<Map<String, Object>> queryTopology(Date from, Date to, String instance) {
        return null;
    }

    @Override
    public List<Map<String, Object>> queryServiceInstTopology(Date from, Date to, String instance) {
        return null;
    }

    @Override
    public void clearHistoryData(int days) {

    }

    @Override
    public Map<String, Map<String, Object>> apiCallStats(Date from, Date to, String apiName, String apiType) {
        // This empty map is the result whenever building or running the query throws; the
        // exception is only logged.
        Map<String, Map<String, Object>> ret = new HashMap<>(32);
        try {
            String apiCallStatsQuerySq = ClickHouseQueryBuilder.buildApiCallDataQuery(from, to, apiName, apiType);
            ret = ckRepository.queryApiCallStats(apiCallStatsQuerySq);
        } catch (Exception e) {
            logger.error("query event data error", e);
        }
        return ret;
    }

    @Override
    public List<Map<String, Object>> apiCallDetail(Date from, Date to, String apiName) {
        // Stays empty when the query fails, so callers cannot tell a failure from a range with no
        // calls.
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            String apiCallDetailQuerySql = ClickHouseQueryBuilder.buildApiCallDetailQuery(from, to, apiName);
            result = ckRepository.queryData(apiCallDetailQuerySql);
        } catch (Exception e) {
            logger.error("query event data error", e);
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> eventData(Date from, Date to, Map<String, String> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            // The filter map is handed to the builder unchanged; which keys take effect is up to
            // the builder.
            String eventDataQuerySql = ClickHouseQueryBuilder.buildEventDataQuery(from, to, params);
            result = ckRepository.queryData(eventDataQuerySql);
        } catch (Exception e) {
            logger.error("query event data error", e);
        }
        return result;
    }

    @Override
    public Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> map) {
        // Every input is read from the map by key with a cast; a missing date or a value of the
        // wrong type throws inside the try and yields this empty map.
        Map<String, Map<String, Object>> ret = new HashMap<>(32);
        try {
            Date startDate = (Date) map.get("startDate");
            Date endDate = (Date) map.get("endDate");
            // The millisecond span is divided by 1000, so a one-minute window passes 60 to the
            // repository.
            long seconds = (endDate.getTime() - startDate.getTime()) / 1000;
            String tenantId = (String) map.get("tenantId");
            String appName = (String) map.get("appName");
            String instanceId = (String) map.get("instanceId");
            String resource = (String) map.get("resource");
            String sql = ClickHouseQueryBuilder.buildArmorLinkDataQuery(startDate, endDate, tenantId, appName, instanceId, resource);
            ret = ckRepository.queryArmorlinkdataFromCK(sql, seconds);
        } catch (Exception e) {
            logger.error("queryArmorLinkData error", e);
        }
        return ret;
    }

    @Override
    public Map<String, Object> traceList(Date from, Date to, Map<String, String> params) {
        // Unlike its siblings this method has no try block, so repository errors and a non-numeric
        // minDuration reach the caller. The result holds "tree" (a JSONArray with at most one
        // entry), "treeList" and, once a span passes the filters, either "statMap" or "list"
        // depending on which tree builder ran.
        String sql = ClickHouseQueryBuilder.buildTraceQuery(from.getTime(), to.getTime(), params);
        List<Map<String, Object>> rawData = ckRepository.queryData(sql);
        Map<String, Object> retMap = new HashMap<>(8);
        List<Map<String, Object>> treeList = new ArrayList<>(8);
        JSONArray tree = new JSONArray();
        boolean queryFirstTree = false;
        // Rows keep the repository's order, and filtered-out spans are skipped before the
        // first-tree flag is checked, so the detailed tree always belongs to the first span that
        // passes the appId and api filters.
        for (Map<String, Object> span : rawData) {
            Map<String, Object> treeListNode = buildTreeListNode(span, params);
            if (treeListNode == null) {
                continue;
            }
            //树节点列表
            treeList.add(treeListNode);
            if (!queryFirstTree) {
                // The traceId of that first accepted span selects which trace's full span set is
                // fetched.
                String treeDetailsQuerySql = ClickHouseQueryBuilder.buildTreeDetailsQuery(params, span.get("traceId").toString());
                List<Map<String, Object>> treeDetailsNodes = ckRepository.queryData(treeDetailsQuerySql);
                String minDuration = params.get("minDuration");
                // The filter is scaled by 1000, so "1.5" becomes 1500 in the same units as span
                // durations; with no filter the threshold is 0, and non-root spans must still
                // exceed it.
                float filterSpan = StringUtils.isNotEmpty(minDuration) ? (Float.parseFloat(minDuration) * 1000f) : 0;
                // The flag defaults to "true"; any value other than "true" in any letter case
                // selects the recursive builder, which stores its tree under "list" instead of
                // statistics under "statMap".
                if (Boolean.parseBoolean(System.getProperty("monitor.trace.query.optimize", "true"))) {
                    JSONObject optimizeTree = optimizeTree(treeDetailsNodes, filterSpan);
                    tree.add(optimizeTree.getJSONObject("invokeTree"));
                    retMap.put("statMap", optimizeTree.get("stat"));
                } else {
                    JSONObject treeNode = getTreeNode(treeDetailsNodes, filterSpan);
                    tree.add(treeNode);
                    retMap.put("list", treeNode);
                }
                queryFirstTree = true;
            }
        }
        retMap.put("tree", tree);
        retMap.put("treeList", treeList);
        return retMap;
    }


    /**
     * Turns one span row into a list entry, or returns null when its appId or api does not contain
     * the matching filter. The row must carry a "tags" map and a Long "duration", or the lookups
     * and casts throw.
     */
    public Map<String, Object> buildTreeListNode(Map<String, Object> span, Map<String, String> params) {
        String appIdFilter = params.get("APPID");
        String apiNameFilter = params.get("apiName");
        Map<String, Object> treeNode = new HashMap<>(8);
        //提取标签信息
        Map<String, Object> tags = (Map<String, Object>) span.get("tags");
            // The first of the two tag keys present wins, so "appId" shadows "APICall.appId"; with
            // neither, the entry is labelled "web".
            String appId = Stream.of("appId", "APICall.appId")
                    .filter(tags::containsKey)
                    .findFirst()
                    .map(key -> tags.get(key).toString())
                    .orElse("web");

            // "APICall.signature" is tried before "name", and for each key the tag value is
            // preferred over a span column of the same name; with neither present, api is the
            // empty string.
            String api = Stream.of("APICall.signature", "name")
                    .filter(key -> tags.containsKey(key) || span.containsKey(key))
                    .findFirst()
                    .map(key -> parseApiPath(tags.containsKey(key) ? tags.get(key) : span.get(key)))
                    .orElse("");

            treeNode.put("appId", appId);
            treeNode.put("api", api);
        // Durations are in microseconds here: 2500 gives the label "[2ms]" through integer
        // division, while 800 gives "[800μs]".
        long durationT = (long) span.get(DURATION);
        String name = durationT > 1000 ? "[" + (durationT / 1000) + "ms]" : "[" + durationT + "μs]";
        double duration1 = (double) durationT / 1000;
        // 保留两位小数
        duration1 = Math.round(duration1 * 100) / 100.0;
        treeNode.put(ID, span.get(ID));
        treeNode.put("label", span.get("serviceName") + name);
        treeNode.put("value", span.get("traceId").toString());
        treeNode.put("serviceName", span.get("name"));
        treeNode.put(DURATION, duration1);
        treeNode.put("timestamp", span.get("timestamp_millis"));
        // Both filters are substring tests after lowercasing, e.g. filter "Fi" matches appId
        // "gl_fi"; an empty filter skips its test.
        if (StringUtils.isNotEmpty(appIdFilter)) {
            String appIdValue = (String) treeNode.get("appId");
            if (!appIdValue.toLowerCase().contains(appIdFilter.toLowerCase())) {
                return null;
            }
        }

        if (StringUtils.isNotEmpty(apiNameFilter)) {
            String apiNameValue = (String) treeNode.get("api");
            if (!apiNameValue.toLowerCase().contains(apiNameFilter.toLowerCase())) {
                return null;
            }
        }
        return treeNode;
    }

    private String parseApiPath(Object apiObj) {
        String api = apiObj.toString();
        if (!api.contains("//")) {
            return api;
        }
        String[] parts = api.split("//")[1].split("/");
        return parts.length > 1 ? "/" + String.join("/", Arrays.copyOfRange(parts, 1, parts.length)) : api;
    }


    /**
     * @param rawData     Query Origin Node
     * @param minDuration filter span
     * @return invokeTree & statInfo
     */
    private JSONObject optimizeTree(List<Map<String, Object>> rawData, float minDuration) {
        // Builds the tree in one pass. Each row is copied through JSON into a mutable object with
        // its cookies and sessionId tags removed; a row without parentId becomes the root (a later
        // one replaces an earlier one), and other rows are kept only when their duration, read as
        // an int, exceeds minDuration, grouped by parent id. Service counts in statMap include
        // every row, kept or filtered.
        JSONObject ret = new JSONObject();
        List<JSONObject> nodes = new ArrayList<>(rawData.size());
        JSONObject rootNode = null;
        Map<String, List<JSONObject>> treeMap = new HashMap<>(16);
        Map<String, Integer> statMap = new HashMap<>(16);
        for (Map<String, Object> rawDatum : rawData) {
            JSONObject node = JSONObject.parseObject(JSON.toJSONString(rawDatum));
            // Every row must carry a tags object, or the removal throws.
            node.getJSONObject("tags").remove("cookies");
            node.getJSONObject("tags").remove("sessionId");
            String serviceName = node.getString("serviceName");
            String parentId = node.getString(PARENT_ID);
            if (StringUtils.isEmpty(parentId)) {
                //根节点
                rootNode = node;
            } else {
                if (node.getIntValue(DURATION) > minDuration) {
                    nodes.add(node);
                    if (treeMap.containsKey(parentId)) {
                        treeMap.get(parentId).add(node);
                    } else {
                        List<JSONObject> childs = new ArrayList<>();
                        childs.add(node);
                        treeMap.put(parentId, childs);
                    }
                }
            }
            //记录统计数据
            if (statMap.containsKey(serviceName)) {
                Integer count = statMap.get(serviceName);
                statMap.put(serviceName, ++count);
            } else {
                statMap.put(serviceName, 1);
            }
        }

        // Without a parentless row the first kept child becomes root; this needs at least one kept
        // row, since remove(0) on an empty list throws.
        if (rootNode == null) {
            rootNode = nodes.remove(0);
        }

        rootNode.put("startPercent", 0f);
        rootNode.put("midPercent", 100f);

        // Children are attached by id to every kept node, so all nested levels are linked here
        // without recursion; a node whose id is no one's parent gets no children key.
        nodes.forEach(item -> {
            String id = item.getString("id");
            List<JSONObject> child = treeMap.get(id);
            if (child != null) {
                item.put(CHILDREN, child);
            }
        });
        // The root's own id is looked up as a parent id to find its direct children; spans whose
        // parent was filtered out are never linked into the tree.
        String traceId = rootNode.getString(ID);
        List<JSONObject> childs = treeMap.get(traceId);
        float totalDuration = rootNode.getFloatValue(DURATION);
        if (childs != null) {
            rootNode.put(CHILDREN, childs);
            // setPosition is passed the root at every depth, so each span's percentages are
            // measured from the root's start time.
            position = totalDuration - sumChildDuration(childs);
            for (JSONObject obj : childs) {
                setPosition(rootNode, obj, totalDuration);
            }
        }
        ret.put("invokeTree", rootNode);
        ret.put("stat", statMap);
        return ret;
    }

    /**
     * @param rawData     Query Origin Node
     * @param minDuration filter span
     * @return invokeTree
     */
    private JSONObject getTreeNode(List<Map<String, Object>> rawData, float minDuration) {
        // Builds the same shape by searching: the first parentless row becomes root, and
        // findChildes rescans all rows for every node, so a trace of n spans costs about n scans
        // of n rows. Without a parentless row the first row is used as root, and an empty list
        // returns null.
        JSONObject rootNode = null;
        // Every span gets a cleaned copy of its tags (the driver's maps are read-only) before any
        // copy of the span is made for the tree.
        for (Map<String, Object> rawDatum : rawData) {
            Map tags = new HashMap((Map) rawDatum.get("tags"));
            tags.remove("cookies");
            tags.remove("sessionId");
            rawDatum.put("tags", tags);
        }
        for (Map<String, Object> rawDatum : rawData) {
            // A JSON copy is made for every row visited, including rows then skipped as non-root.
            JSONObject nodeSource = JSONObject.parseObject(JSON.toJSONString(rawDatum));
            if (!StringUtils.isEmpty((String) rawDatum.get(PARENT_ID))) {
                continue;
            }
            rootNode = nodeSource;
            rootNode.put("startPercent", 0);
            rootNode.put("midPercent", 100);
            String id = (String) rawDatum.get(ID);
            JSONArray child = findChildes(rawData, id, minDuration);
            nodeSource.put(CHILDREN, child);
            float duration = rootNode.getFloatValue(DURATION);
            position = duration - sumChildDuration(child);
            // formatTree passes the current node rather than the root to computerNodePosition, so
            // nested start percentages are measured from the parent's timestamp while still
            // divided by the root duration.
            formatTree(rootNode, rawData, duration, minDuration);
            break;
        }
        if (rootNode == null && rawData.size() > 0) {
            rootNode = JSONObject.parseObject(JSON.toJSONString(rawData.get(0)));
            float duration = rootNode.getFloatValue(DURATION);
            JSONArray child = findChildes(rawData, rootNode.getString(ID), minDuration);
            rootNode.put(CHILDREN, child);
            position = duration - sumChildDuration(child);
            formatTree(rootNode, rawData, duration, minDuration);
        }
        return rootNode;
    }

    /**
     * Returns fresh JSON copies of rows whose parentId equals id and whose duration, truncated to
     * int, is strictly greater than minDuration; with minDuration 1500 a span of exactly 1500 is
     * left out. Parentless rows never match.
     */
    private JSONArray findChildes(List<Map<String, Object>> rawData, String id, float minDuration) {
        JSONArray array = new JSONArray();
        for (Map<String, Object> rawDatum : rawData) {
            JSONObject nodeSource = JSONObject.parseObject(JSON.toJSONString(rawDatum));
            int duration = nodeSource.getIntValue(DURATION);
            if (duration > minDuration) {
                String parentId = nodeSource.getString(PARENT_ID);
                if (StringUtils.isNotEmpty(parentId)) {
                    if (parentId.equals(id)) {
                        array.add(nodeSource);
                    }
                }
            }
        }
        return array;
    }

    /**
     * Walks depth-first: each child first gets its percentages, then either position grows by the
     * child's duration less its own children's total and the walk recurses, or, for a leaf,
     * position grows by the full duration.
     */
    private void formatTree(JSONObject rootNode, List<Map<String, Object>> rawData, float rootDuration, float minDuration) {
        JSONArray children = rootNode.getJSONArray(CHILDREN);
        int size = children.size();
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = children.getJSONObject(i);
            computerNodePosition(rootNode, jsonObject, rootDuration);
            String id = jsonObject.getString(ID);
            JSONArray childes = findChildes(rawData, id, minDuration);
            if (!childes.isEmpty()) {
                position = position + (jsonObject.getFloatValue(DURATION) - sumChildDuration(childes));
                jsonObject.put(CHILDREN, childes);
                formatTree(jsonObject, rawData, rootDuration, minDuration);
            } else {
                position = position + (jsonObject.getFloatValue(DURATION));
            }
        }

    }

    /**
     * Width is child duration over root duration; start is the millisecond gap between the two
     * timestamps over the root duration in milliseconds; midPercent stores start plus width, i.e.
     * the end. Example: root duration 10000, child of 5000 starting 2 ms later gives startPercent
     * 20 and midPercent 70. A zero root duration yields infinite or NaN floats rather than an
     * exception.
     */
    private void computerNodePosition(JSONObject rootNode, JSONObject object, float rootDuration) {

        float childDuration = object.getFloatValue(DURATION);
        float midPercent = (childDuration / rootDuration) * 100;

        // A missing timestamp reads as 0 through getLongValue.
        Long startTime = rootNode.getLongValue("timestamp_millis"),
                nodeStartTime = object.getLongValue("timestamp_millis");

        float useTime = (float) (nodeStartTime - startTime) / (rootDuration / 1000) * 100;

        object.put("startPercent", useTime);
        object.put("midPercent", midPercent + useTime);

    }


    /**
     * Used by optimizeTree, where children lists are already attached; it always receives the root
     * as the reference node and updates position the same way formatTree does.
     */
    private void setPosition(JSONObject root, JSONObject treeNode, float totalDuration) {
        float nodeDuration = treeNode.getFloatValue(DURATION);
        computerNodePosition(root, treeNode, totalDuration);
        List<JSONObject> childes = (List<JSONObject>) treeNode.getObject(CHILDREN, List.class);
        if (childes != null) {
            position = position + nodeDuration - sumChildDuration(childes);
            childes.forEach(child -> setPosition(root, child, totalDuration));
        } else {
            position = position + nodeDuration;
        }
    }

    /**
     * Sums only direct children's durations; an empty array gives 0.
     */
    private float sumChildDuration(JSONArray childes) {
        int size = childes.size();
        float sum = 0f;
        for (int i = 0; i < size; i++) {
            JSONObject object = childes.getJSONObject(i);
            sum += object.getFloatValue(DURATION);
        }
        return sum;
    }

    /**
     * List form used by the one-pass builder, with the same result for an empty list.
     */
    private float sumChildDuration(List<JSONObject> childes) {
        float sum = 0f;
        for (JSONObject object : childes) {
            sum += object.getFloatValue(DURATION);
        }
        return sum;
    }

    @Override
    public JSONObject queryMetrics(Map<String, Object> params) {
        // The instance list is always fetched first; when "init" is true it is returned alone.
        // "init" must be a Boolean, since a null makes the unboxing throw and the error lands in
        // queryErrorMessage.
        JSONObject ret = new JSONObject();
        try {
            String sql = ClickHouseQueryBuilder.buildGetAllInstanceQuery(params);
            JSONObject instanceList = ckRepository.queryAllInstance(sql);
            ret.put("instanceList", instanceList);
            if ((boolean) params.get("init")) {
                return ret;
            }
            List<String> metrics = (List<String>) params.get("metrics");
            Set<String> ips = new HashSet<>(16);
            Set<String> sources = new HashSet<>(16);
            // Each metric string needs the symbol, or strings[1] throws. Ips and sources are
            // collected as separate sets, so "a-cpu" and "b-mem" give one query per host, each
            // passed both sources cpu and mem.
            for (String metric : metrics) {
                String[] strings = metric.split(METRIC_SPLIT_SYMBOL);
                ips.add(strings[0]);
                sources.add(strings[1]);
            }
            for (String ip : ips) {
                String metricsSql = ClickHouseQueryBuilder.buildGetMetricsQuery(params, ip);
                // Results per ip are merged into one object; a key returned for two ips keeps the
                // later value, and a failure on one ip keeps whatever was already merged.
                ret.putAll(ckRepository.queryMetrics(metricsSql, sources, ip));
            }
        } catch (Exception e) {
            // Errors are reported in the result under "queryErrorMessage" instead of being logged.
            ret.put("queryErrorMessage", e.getMessage());
        }
        return ret;
    }


    @Override
    public JSONArray queryTenantMetrics(Map<String, Object> params) {
        JSONArray array = new JSONArray();
        try {
            String sql = ClickHouseQueryBuilder.buildTenantMetricsDataQuery(params);
            // On failure the error is logged and the empty array is returned.
            array = ckRepository.queryTenantMetricsFromCK(sql);
        } catch (Exception e) {
            logger.error(e);
        }
        return array;
    }

    @Override
    public JSONObject queryTopo(Date from, Date to, String source, String target, String minDuration) {
        // Nodes and edges are gathered in sets placed into topoData before the loop, so a failure
        // midway still returns what was built. componentExist gives each id one node, taken from
        // whichever of its component or destination entries is met first.
        JSONObject topoData = new JSONObject();
        try {
            // 查询组件拓扑
            String componentTopoQuerySql = ClickHouseQueryBuilder.buildTopoQuery(from, to, source, minDuration);
            Map<String, Component> componentMap = ckRepository.queryTopoFromCK(componentTopoQuerySql);
            // 已存在的节点
            Set<String> componentExist = new HashSet<>(16);
            // 存放节点
            Set<Map<String, Object>> nodes = new HashSet<>(10);
            // 存放边
            Set<Map<String, Object>> edges = new HashSet<>(10);
            topoData.put("nodes", nodes);
            topoData.put("edges", edges);
            for (Map.Entry<String, Component> componentEntry : componentMap.entrySet()) {
                String key = componentEntry.getKey();
                Component component = componentEntry.getValue();
                component.getSrcServiceType().get(0);
                if (!componentExist.contains(key)) {
                    // 放入节点
                    Map<String, Object> node = new HashMap<>(8);
                    node.put("id", key);
                    // The three user entry points get a bare label with no instances or node_type.
                    if ("User-mobile".equals(key) || "User-api".equals(key) || "User-web".equals(key)) {
                        node.put("label", key);
                    } else {
                        Set<String> srcInstances = component.getSrcServiceInstances();
                        // Other components show how many source instances they have, e.g.
                        // "2{#node#}\nkey", and list them.
                        node.put("label", srcInstances.size() + NODE_PLACEHOLDER + "\n" + key);
                        node.put("node_type", "cloud");
                        List<String> instances = new ArrayList<>(10);
                        for (String srcInstance : srcInstances) {
                            instances.add(srcInstance);
                        }
                        node.put("instances", instances);
                    }
                    nodes.add(node);
                    componentExist.add(key);
                }
                // 目的服务列表
                Map<String, DestService> destServiceMap = component.getDestServiceMap();
                for (Map.Entry<String, DestService> destServiceEntry : destServiceMap.entrySet()) {
                    // 目的服务key
                    String destKey = destServiceEntry.getKey();
                    // 目的服务
                    DestService destService = destServiceEntry.getValue();
                    String destServiceType = destService.getDescServiceType();
                    // Destinations keyed "MService" get neither an edge nor a node.
                    if ("MService".equals(destKey)) {
                        continue;
                    }
                    Map<String, Object> edge = new HashMap<>(8);
                    edge.put("source", key);
                    edge.put("target", destKey);
                    String destServiceProtocol = "";
                    // Component destinations draw as level 3 edges typed by their own key and
                    // carry a protocol; everything else is a level 1 "cloud" edge. destServiceType
                    // must be non-null here.
                    if (destServiceType.equals("component")) {
                        destServiceProtocol = destService.getProtocol();
                        edge.put("level", 3);
                        edge.put("edge_type", destKey);
                    } else {
                        edge.put("level", 1);
                        edge.put("edge_type", "cloud");
                    }
                    double avgTime = destService.getAvg_time();
                    edge.put("avg_time", avgTime);
                    String tipCost;
                    // Averages of 1000 or more are shown in ms after dividing by 1000, others in
                    // μs, both rounded half-up to two places: 1234.5 shows "1.23ms", 987.654 shows
                    // "987.65μs".
                    if (avgTime >= 1000) {
                        BigDecimal bigDecimal = BigDecimal.valueOf(avgTime / 1000);
                        tipCost = bigDecimal.setScale(2, RoundingMode.HALF_UP).doubleValue() + "ms";
                    } else {
                        BigDecimal bigDecimal = BigDecimal.valueOf(avgTime);
                        tipCost = bigDecimal.setScale(2, RoundingMode.HALF_UP).doubleValue() + "μs";
                    }
                    edge.put("tipCalls", destService.getCallCount());
                    edge.put("tipCost", tipCost);
                    edge.put("label", "Cost:" + tipCost);
                    // A destination not yet seen becomes a node labelled with its instance count,
                    // using the protocol read for this edge.
                    if (!componentExist.contains(destKey)) {
                        Map<String, Object> node = new HashMap<>();
                        List<String> instances = new ArrayList<>(10);
                        for (String destInstance : destService.getDestInstances()) {
                            instances.add(destInstance);
                        }
                        if (destServiceType.equals("component")) {
                            node.put("protocol", destServiceProtocol);
                            node.put("node_type", destKey);
                        } else {
                            node.put("node_type", "cloud");
                        }
                        node.put("instances", instances);
                        node.put("id", destKey);
                        Integer instanceCount = destService.getDestInstances().size();
                        node.put("label", instanceCount + NODE_PLACEHOLDER + "\n" + destKey);
                        nodes.add(node);
                        componentExist.add(destKey);
                    }
                    // Edges are HashMaps in a HashSet, so two edges with identical contents
                    // collapse into one.
                    edges.add(edge);
                }
            }
        } catch (Exception e) {
            logger.error("query event data error", e);
            return topoData;
        } finally {
            // Runs on both paths, so the early return in the catch block also delivers
            // activeNodes, added to the same topoData object before the method exits.
            List<String> activeNodes = activeNodesJson();
            topoData.put("activeNodes", activeNodes);
        }
        return topoData;
    }

    /**
     * Returns the keys of the cluster's origin node map; a failed lookup is logged and whatever
     * was collected is returned.
     */
    public List<String> activeNodesJson() {
        List<String> nodeList = new ArrayList<>(10);
        try {
            Map<String, String> nodesMap = ClusterInstances.getAllOriginNodesString();
            for (Map.Entry<String, String> entry : nodesMap.entrySet()) {
                nodeList.add(entry.getKey());
            }
        } catch (Exception e) {
            logger.error("get nodes error from zookeeper", e);
        }
        return nodeList;
    }

    @Override
    public JSONObject queryTopoServiceInstances(Date from, Date to, String source, String target, String minDuration) {
        JSONObject topoData = new JSONObject();
        try {
            String sql = ClickHouseQueryBuilder.buildTopoServiceInstancesQuery(from, to, source, target, minDuration);
            // The empty object is replaced only when the repository call succeeds.
            topoData = ckRepository.queryTopoServiceInstances(sql);
        } catch (Exception e) {
            logger.error("query topo service instances error", e);
        }
        return topoData;
    }

    @Override
    public JSONObject queryInvokeDetail(Date from, Date to, String source, String target, String orderType, int topLine, int usedTime, String rangeOrder) {
        JSONObject topoData = new JSONObject();
        try {
            String sql = ClickHouseQueryBuilder.buildTopoServiceInstancesDetailsQuery(from, to, source, target, orderType, topLine, usedTime, rangeOrder);
            topoData = ckRepository.queryTopoServiceInstancesDetails(sql);
        } catch (Exception e) {
            logger.error("query topo error,", e);
            // The failure path still carries a "data" key, holding an empty list.
            topoData.put("data", Collections.emptyList());
        }
        return topoData;
    }

    @Override
    public JSONObject queryApiInvoker(Date from, Date to, String source, String target, String apiName) {
        return null;
    }

    @Override
    public JSONObject queryComponentTopo(Date from, Date to, String source, String target, String type) {
        return null;
    }

    @Override
    public JSONObject queryComponentInvoker(Date from, Date to, String source, String target, String type,
        String apiName) {
        return null;
    }

}
