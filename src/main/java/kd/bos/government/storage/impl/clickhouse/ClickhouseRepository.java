/*
 * Runs SQL against a ClickHouse database and reshapes the result rows into maps, JSON objects and
 * topology structures for API call statistics, service topology graphs, flow-control statistics
 * and JVM metric charts. Every query method gets the lazily built, process-wide DBConfig from
 * getCKDbconfig and opens a connection, statement and result set in try-with-resources, so all
 * three are closed on every path. It then walks the rows once. Six query methods catch any
 * exception, log it and return whatever was collected so far, while queryTenantMetricsFromCK,
 * queryAllInstance and queryMetrics let failures reach the caller. For charts, queryMetrics calls
 * series for each row and metric, and series hands memory and single-value metrics to
 * fillMemoryData, fillPhysicalMemory or fillSingerData, which append to parallel arrays.
 */
package kd.bos.government.storage.impl.clickhouse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.db.DBType;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.storage.impl.clickhouse.serviceinstancerelation.Component;
import kd.bos.government.storage.impl.clickhouse.serviceinstancerelation.DestService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * Instances keep no mutable state of their own; the only shared state is the static dbConfig
 * cache, so every instance queries the same database with the same credentials.
 */
public class ClickhouseRepository {

    /**
     * Property keys read from the configuration text in getCKDbconfig; PD names the password entry
     * and UNAME the user entry.
     */
    private static final String IP = "ip";
    private static final String PORT = "port";
    private static final String UNAME = "username";
    private static final String PD = "password";
    private static final String DATABASE = "database";
    private static final String SCHEMA = "schema";

    /**
     * Stays null until the first getCKDbconfig call that parses the whole configuration, and is
     * never reset afterwards. A later change to the system property therefore has no effect in
     * this process. It is volatile so the double-checked locking in getCKDbconfig publishes a
     * fully constructed DBConfig to other threads.
     */
    private static volatile DBConfig dbConfig = null;

    /**
     * Literal token put before a newline and the instance id in the labels of non-user topology
     * nodes, e.g. id svc-1 gives the label "{#instance#}\nsvc-1".
     */
    private final String INSTANCE_PLACEHOLDER = "{#instance#}";

    /**
     * The prefixes are joined with a metric name and suffix to form data-map keys, e.g.
     * METRIC_MEMORY_PRE + "heap" + "." + MAX gives "kd.metrics.jvm.memory.heap.max".
     */
    private static final String METRIC_JVM = "kd.metrics.jvm.";

    private static final String METRIC_MEMORY_PRE = METRIC_JVM + "memory.";

    private static final String METRIC_GC = METRIC_JVM + "gc.";

    /**
     * Used by fillPhysicalMemory, e.g. METRIC_SYSTEM + "swapSpace" + ".free" gives
     * "kd.metrics.jvm.system.swapSpace.free".
     */
    private static final String METRIC_SYSTEM = METRIC_JVM + "system.";

    private static final String USED = "used";

    private static final String MAX = "max";

    private static final String COMMITTED = "committed";

    /**
     * Divisor of 1048576 applied to memory readings. For example, 4294967296 / unit = 4096.
     * Integer division truncates, so any reading below 1048576 charts as 0.
     */
    private static final long unit = 1024 * 1024;

    // 使用 Log 记录日志
    private static final Log logger = LogFactory.getLog(ClickhouseRepository.class);

    /**
     * Returns one LinkedHashMap per row, keyed by column name in column order. If two columns
     * share a name, the later one overwrites the earlier one in that row. On any failure only the
     * message is logged and the rows read so far are returned, which can be an empty list.
     */
    public List<Map<String, Object>> queryData(String sql) {
        List<Map<String, Object>> results = new ArrayList<>();
        DBConfig ckDbconfig = getCKDbconfig();
        try (Connection connection = DBHelper.getDBConnection(ckDbconfig);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {

            // Metadata is read once before the loop because the column set is the same for every
            // row.
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();

            while (resultSet.next()) {
                // 动态创建列名和值的映射
                Map<String, Object> row = new LinkedHashMap<>(columnCount);

                // JDBC column indexes are 1-based, so the loop runs from 1 to columnCount
                // inclusive.
                for (int i = 1; i <= columnCount; i++) {
                    String colName = metaData.getColumnName(i);
                    Object colValue = resultSet.getObject(i);
                    row.put(colName, colValue);
                }
                results.add(row);
            }
        } catch (Exception ex) {
            // Only the exception message is logged, not the stack trace, unlike the topology
            // methods below.
            logger.error("Error executing SQL query: " + ex.getMessage());
        }
        return results;
    }

    /**
     * Builds a map from apiSignature to a small statistics map. The query must return
     * apiSignature, count, avg_time, appId and apiType columns; a missing column raises an
     * SQLException, which is logged, and the partial map is returned. When two rows share a
     * signature, the later row replaces the earlier one.
     */
    public Map<String, Map<String, Object>> queryApiCallStats(String sql) {
        Map<String, Map<String, Object>> ret = new HashMap<>(32);
        DBConfig ckDbconfig = getCKDbconfig();
        try (Connection connection = DBHelper.getDBConnection(ckDbconfig);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                Map<String, Object> statsMap = new HashMap<>(4);
                String apiSignature = resultSet.getString("apiSignature");

                // The keys are renamed on the way out: avg_time becomes "time" and apiType becomes
                // "type". Per JDBC, a SQL NULL count reads as 0.
                statsMap.put("count", resultSet.getLong("count"));
                statsMap.put("time", resultSet.getDouble("avg_time"));
                statsMap.put("appId", resultSet.getString("appId"));
                statsMap.put("type", resultSet.getString("apiType"));

                ret.put(apiSignature, statsMap);
            }
        } catch (Exception ex) {
            logger.error("Error executing SQL query: " + ex.getMessage());
        }
        return ret;
    }

    /**
     * 查询服务调用拓扑数据。
     *
     * @param sql 要执行的 SQL 查询，从 ClickHouse 数据库中获取服务调用拓扑数据。
     * @return 返回包含服务调用拓扑数据的 JSONObject。
     *         该 JSONObject 包含两个字段：
     *         - "nodes"：一个 Set，包含拓扑图中的所有节点信息。
     *         - "edges"：一个 Set，包含拓扑图中的所有边信息。
     */
    public JSONObject queryTopoServiceInstances(String sql) {
        // The node and edge sets are placed in topoData before processResultSet fills them. If
        // iteration fails partway, the rows already processed still appear in the result. If the
        // connection or query fails, the object has no "nodes" or "edges" keys at all.
        JSONObject topoData = new JSONObject();
        DBConfig ckDbconfig = getCKDbconfig();
        try (Connection connection = DBHelper.getDBConnection(ckDbconfig);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            Set<Map<String, Object>> nodes = new HashSet<>(32);
            Set<Map<String, Object>> edges = new HashSet<>(32);
            topoData.put("nodes", nodes);
            topoData.put("edges", edges);
            // Duplicate nodes and edges are removed by HashSet equality of the maps, so two rows
            // that build identical maps add only one entry.
            processResultSet(resultSet, nodes, edges);
        } catch (Exception ex) {
            logger.error("query topo error,", ex);
        }
        return topoData;
    }

    /**
     * 查询服务详情。
     *
     * @param sql 要执行的 SQL 查询，从 ClickHouse 数据库中获取服务详情。
     * @return 返回包含查询结果的 JSONObject。
     */
    public JSONObject queryTopoServiceInstancesDetails(String sql) {
        // Rows are HashMaps, so column order is not kept, unlike queryData. "data" is put only
        // after every row has been read, so any failure returns an empty object rather than a
        // partial list.
        JSONObject topoData = new JSONObject();
        DBConfig ckDbconfig = getCKDbconfig();
        try (Connection connection = DBHelper.getDBConnection(ckDbconfig);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            List<Map<String, Object>> apis = new ArrayList<>(32);
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();
            while (resultSet.next()) {
                // The map is sized to the column count because each row holds exactly one entry
                // per column, unless two columns share a name.
                Map<String,Object> row=new HashMap<>(columnCount);
                for (int i=1; i<=columnCount; i++) {
                    // 获取列名
                    String columnName = metaData.getColumnName(i);
                    // 获取列值
                    Object value = resultSet.getObject(i);
                    // 将列名和值存入Map
                    row.put(columnName, value);
                }
                apis.add(row);
            }
            topoData.put("data", apis);
        } catch (Exception ex) {
            logger.error("query topo error,", ex);
        }
        return topoData;
    }

    /**
     * Each row yields one source node, one edge, and a destination node only the first time its id
     * is seen. Source nodes are deduplicated only by map equality. For example, an instance that
     * is a source and also a non-component destination produces equal maps (same id, node_type
     * "cloud" and label), so the set keeps one. A component destination differs in node_type and
     * label and stays as a separate entry.
     */
    private void processResultSet(ResultSet rs, Set<Map<String, Object>> nodes, Set<Map<String, Object>> edges) throws SQLException {
        // Holds destination ids only for this call; source ids are not recorded here.
        Set<String> processedDestNodes = new HashSet<>();

        while (rs.next()) {
            // 提取源节点信息
            String srcInstanceId = rs.getString("src_instance");
            // Source nodes are always typed "cloud". The three user entry nodes keep their bare id
            // as the label, and every other source gets the placeholder prefix.
            Map<String, Object> srcNode = new HashMap<>(8);
            srcNode.put("id", srcInstanceId);
            srcNode.put("node_type", "cloud");
            srcNode.put("label", (isUserNodeForTopo(srcInstanceId) ? srcInstanceId : INSTANCE_PLACEHOLDER + "\n" + srcInstanceId));
            nodes.add(srcNode);

            // 提取目标节点信息
            String destInstanceId = rs.getString("dest_instance");
            String destServiceType = rs.getString("destServiceType");
            String protocol = rs.getString("protocol");
            String destComponent = rs.getString("destComponent");
            double avgTime = rs.getDouble("avg_time");
            long callCount = rs.getLong("call_count");

            // 添加边
            Map<String, Object> edge = new HashMap<>(8);
            // The edge holds every row value, so two rows with the same source and target but a
            // different avg_time or call_count give two distinct edges.
            edge.put("source", srcInstanceId);
            edge.put("target", destInstanceId);
            // edge_type is the component name when destServiceType is "component", otherwise
            // "cloud"; the level is the constant 4.
            edge.put("edge_type", "component".equals(destServiceType) ? destComponent : "cloud");
            edge.put("level", 4);
            edge.put("avg_time", avgTime);
            // tipCost is formatted from the raw avg_time, e.g. 12345 gives "12ms" and 250.5 gives
            // "250.50μs".
            String tipCost = formatDuration(avgTime);
            edge.put("label", "Cost:" + tipCost);
            edge.put("tipCalls", callCount);
            edge.put("tipCost", tipCost);
            edges.add(edge);

            // 添加目标节点
            if (!processedDestNodes.contains(destInstanceId)) {
                // The first row that names a destination fixes its node_type and label. Later rows
                // for the same id with a different destServiceType do not change the node.
                Map<String, Object> destNode = new HashMap<>(8);
                destNode.put("id", destInstanceId);
                if ("component".equals(destServiceType)) {
                    destNode.put("node_type", destComponent);
                    destNode.put("label", destInstanceId);
                } else {
                    destNode.put("label", INSTANCE_PLACEHOLDER + "\n" + destInstanceId);
                    destNode.put("node_type", "cloud");
                }
                nodes.add(destNode);
                processedDestNodes.add(destInstanceId);
            }
        }
    }

    /**
     * Values of 1000 or more are divided by 1000 and rounded to whole milliseconds, e.g. 1000
     * gives "1ms" and 999.5 gives "999.50μs". String.format uses the default locale, so the
     * decimal separator can be a comma.
     */
    private String formatDuration(double microseconds) {
        if (microseconds >= 1000) { // 如果微秒数超过1000，转换为毫秒并取整数
            return String.format("%.0fms", microseconds / 1000);
        } else { // 否则，保留微秒，并保留两位小数
            return String.format("%.2f\u03bcs", microseconds);
        }
    }

    /**
     * Exact, case-sensitive match against three literals; a null id is never a user node.
     */
    public boolean isUserNodeForTopo(String nodeId) {
        return "User-mobile".equals(nodeId) ||
                "User-api".equals(nodeId) ||
                "User-web".equals(nodeId);
    }

    /**
     * 查询ClickHouse中的拓扑图数据，并构建一个包含服务节点及其调用关系的Map。
     *
     * @param sql 查询语句，用于从ClickHouse中获取服务调用数据。
     * @return 返回一个Map，其中key是服务名称，value是对应的Component对象。
     */
    public Map<String, Component> queryTopoFromCK(String sql) {
        JSONObject topoData = new JSONObject();
        Set<Map<String, Object>> nodes = new HashSet<>(10);
        Set<Map<String, Object>> edges = new HashSet<>(10);
        topoData.put("nodes", nodes);
        topoData.put("edges", edges);
        // Holds one Component per distinct src_service. Rows that share a source service add their
        // data to the same Component.
        Map<String, Component> componentMap = new HashMap<>(8);
        DBConfig ckDbconfig = getCKDbconfig();
        // 查询数据
        try (Connection connection = DBHelper.getDBConnection(ckDbconfig);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {

            while (rs.next()) {
                // 获取源服务数据并更新Component对象
                String srcService = rs.getString("src_service");
                String srcServiceType = rs.getString("src_service_type");
                String srcInstances = rs.getString("src_instances");
                int callCount = rs.getInt("call_count");

                // 获取或创建Component对象
                Component component = componentMap.computeIfAbsent(srcService, k -> new Component(srcService));

                // 获取源实例和类型列表，并添加数据
                Set<String> srcServiceInstances = component.getSrcServiceInstances();
                List<String> srcServiceTypes = component.getSrcServiceType();
                // The source instances are a Set, so repeated instance strings collapse. The types
                // are a List, so a service that appears in three rows gets three type entries,
                // including repeats.
                srcServiceInstances.add(srcInstances);
                srcServiceTypes.add(srcServiceType);

                // 获取目标服务数据并更新DestService对象
                String dstService = rs.getString("dest_service");
                String destServiceType = rs.getString("dest_service_type");
                String protocol = rs.getString("protocol");
                int destInstanceCount = rs.getInt("dest_instance_count");
                double avgTime = rs.getDouble("avg_time");

                // 获取或创建DestService对象
                Map<String, DestService> destServiceMap = component.getDestServiceMap();
                // The DestService for a (source, destination) pair takes protocol, type and
                // avgTime from the first row for that pair, because computeIfAbsent runs the
                // constructor only once. setCallCount is called on every row with that row's
                // call_count.
                DestService destService = destServiceMap.computeIfAbsent(dstService, k -> new DestService(dstService, protocol, destServiceType, avgTime));
                destService.setCallCount(callCount);

                // 获取目标实例集合，并添加数据
                Set<String> destInstances = destService.getDestInstances();
                String dstInstances = rs.getString("dest_instances");
                // The dest_instances column is added as one string element, whatever its content.
                destInstances.add(dstInstances);
            }

            // 填充User的目标实例列表
            componentMap.forEach((k, component) -> {
                // 如果component的srcServiceName是User-mobile/User-api/User-web 则这三个User服务的目标服务列表填充前置的组件的源实例相关数据
                if (isUserNodeForTopo(k)) {
                    // 获取目标服务映射表
                    Map<String, DestService> destServiceMap = component.getDestServiceMap();
                    // 遍历目标服务映射表，处理每个服务条目
                    destServiceMap.forEach((k1, destService) -> {
                        // After all rows are read, each user entry component's destination
                        // services are matched by name against the source components. For example,
                        // if User-web calls svcA and svcA also appears as a source with instances
                        // {a1, a2}, the DestService for svcA under User-web is given that instance
                        // set. Destinations that never appear as a source keep their own
                        // instances.
                        Component component_dest = componentMap.get(k1);
                        // 如果目标服务和目标组件都存在，则更新目标服务的实例集合
                        if (destService != null && component_dest != null) {
                            destService.setDestInstances(component_dest.getSrcServiceInstances());
                        }
                    });
                }
            });
        } catch (Exception ex) {
            // On failure the map still holds the components built from rows read before the error.
            logger.error("ClickHouse query topo error", ex);
        } finally {
            // Runs after both success and failure; activeNodesJson catches its own errors, so this
            // step cannot throw from the finally block.
            topoData.put("activeNodes",activeNodesJson());

        }
        return componentMap;
    }

    /**
     * Converts per-resource aggregates into whole-number statistics, with seconds as the length of
     * the window over which the sums were taken. Sums divided by seconds become per-second
     * averages. With seconds = 0 the double division yields Infinity or NaN, which the long cast
     * turns into Long.MAX_VALUE or 0. A repeated resource key keeps the later row.
     */
    public Map<String, Map<String, Object>> queryArmorlinkdataFromCK(String sql, long seconds) {
        Map<String, Map<String, Object>> ret = new HashMap<>(32);
        DBConfig ckDbconfig = getCKDbconfig();
        try (Connection connection = DBHelper.getDBConnection(ckDbconfig);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                Map<String, Object> statsMap = new HashMap<>(12);
                String resourceKey = resultSet.getString("resource");
                long count = resultSet.getLong("doc_count");
                // Clamping to at least 1 keeps the averageRt division finite; a row whose
                // doc_count is 0 or less reports count 1.
                count = count > 0 ? count : 1;
                double sum_averageRt = resultSet.getDouble("sum_averageRt") ;
                double max_averageRt = resultSet.getDouble("max_averageRt");
                // The average response time is taken over documents, not seconds, e.g. sum 900
                // with count 3 gives 300.
                double averageRt = sum_averageRt/count;
                double sum_blockQps = resultSet.getDouble("sum_blockQps");
                double max_blockQps = resultSet.getDouble("max_blockQps");
                // Per-second rate over the window, e.g. sum_blockQps 120 over 60 seconds gives 2.
                // passQps and threadNum are derived the same way.
                double blockQps = sum_blockQps/seconds;
                double sum_passQps = resultSet.getDouble("sum_passQps");
                double max_passQps = resultSet.getDouble("max_passQps");
                double passQps = sum_passQps/seconds;
                // totalQps is the raw sum, not divided by seconds as blockQps and passQps are.
                double totalQps = resultSet.getDouble("sum_totalQps");
                double sum_threadNum = resultSet.getDouble("sum_threadNum");
                double max_threadNum = resultSet.getDouble("max_threadNum");
                double threadNum = sum_threadNum/seconds;
                statsMap.put("count", count);
                // Casting to long truncates toward zero, e.g. 2.9 becomes 2.
                statsMap.put("averageRt", (long) averageRt);
                statsMap.put("maxAverageRt", (long) max_averageRt);
                statsMap.put("blockQps", (long) blockQps);
                statsMap.put("maxBlockQps", (long) max_blockQps);
                statsMap.put("passQps", (long) passQps);
                statsMap.put("maxPassQps", (long) max_passQps);
                statsMap.put("totalQps", (long) totalQps);
                // Exactly 0 stays 0. Any other value below 1, including fractions such as 0.2,
                // reports 1. Larger values are truncated, e.g. 3.7 becomes 3.
                statsMap.put("threadNum", threadNum == 0 ? 0 : threadNum < 1 ? 1 : (int) threadNum);
                statsMap.put("maxThreadNum", (int) max_threadNum);
                ret.put(resourceKey, statsMap);
            }
        } catch (Exception ex) {
            logger.error("ClickHouse query topo error", ex);
        }
        return ret;
    }

    /**
     * Copies each row into a JSONObject keyed by column name. No catch is present, so any failure
     * reaches the caller after the resources are closed.
     */
    public JSONArray queryTenantMetricsFromCK(String sql) throws Exception {
        JSONArray array = new JSONArray();
        DBConfig ckDbconfig = getCKDbconfig();
        // 查询数据
        try (Connection connection = DBHelper.getDBConnection(ckDbconfig);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {

            // 获取列数
            ResultSetMetaData metaData = rs.getMetaData();
            // Read once, because all rows share the same columns.
            int columnCount = metaData.getColumnCount();
            // 遍历结果集并构建 JSONObject
            while (rs.next()) {
                JSONObject jsonObj = new JSONObject();

                // 遍历列并将数据放入 JSONObject 中
                for (int i = 1; i <= columnCount; i++) {
                    String columnName = metaData.getColumnName(i);
                    Object value = rs.getObject(i);

                    // 时间戳列转换为 Date
                    if ("timestamp".equals(columnName) && value instanceof Number) {
                        // A numeric "timestamp" column is taken as milliseconds since the epoch. A
                        // timestamp returned as a non-numeric type, such as a string or
                        // java.sql.Timestamp, is copied unchanged.
                        jsonObj.put(columnName, new Date(((Number) value).longValue()));
                    } else {
                        // 直接将其他数据列放入
                        jsonObj.put(columnName, value);
                    }
                }
                // 将 JSONObject 添加到 JSONArray 中
                array.add(jsonObj);
            }
        }
        return array;
    }

    /**
     * Marks every returned instance as "dead" under the key appName + newline + ip. Rows with the
     * same pair collapse to one key, and a null appName becomes the text "null" in the key.
     */
    public JSONObject queryAllInstance(String sql) throws Exception {
        JSONObject ret = new JSONObject();
        DBConfig ckDbconfig = getCKDbconfig();
        // 查询数据
        try (Connection connection = DBHelper.getDBConnection(ckDbconfig);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                String appName = rs.getString("appName");
                String ip = rs.getString("ip");
                ret.put(appName + "\n" + ip, "dead");
            }
        }
        return ret;
    }

    /**
     * For every row, each requested metric updates the object stored under ip + "-" + metric, e.g.
     * ip node1 and metric "class" give "node1-class". Because ip is fixed for the call, each
     * metric gets one object whose arrays grow by one element per row. An empty metrics set or no
     * rows yields an empty object.
     */
    public JSONObject queryMetrics(String sql, Set<String> metrics,String ip) throws Exception {
        JSONObject ret = new JSONObject();
        DBConfig ckDbconfig = getCKDbconfig();
        // 查询数据
        try (Connection connection = DBHelper.getDBConnection(ckDbconfig);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            // 遍历结果集
            while (resultSet.next()) {
                for (String metric : metrics) {
                    String key = ip + "-" + metric;
                    // 当集合中存在该实例，进行数据填充
                    if (ret.containsKey(key)) {
                        // Both branches call series, which creates any missing arrays itself; they
                        // differ only in whether the holder object already exists.
                        JSONObject value = ret.getJSONObject(key);
                        series(resultSet, metric, value);
                    } else {
                        // 当集合中无该实例数据，进行实例初始化并填充数据
                        JSONObject data = new JSONObject();
                        series(resultSet, metric, data);
                        ret.put(key, data);
                    }
                }
            }
        }
        // 反转各序列数据的顺序
        ret.forEach((k, v) -> {
            // Every JSONArray in a metric object is reversed, including xAxis, so the values stay
            // aligned index by index. Rows read newest-first come out oldest-first. The appName
            // string is not an array and is left as is.
            if (v instanceof JSONObject) {
                JSONObject data1 = (JSONObject) v;
                data1.forEach((k1, v1) -> {
                    if (v1 instanceof JSONArray) {
                        Collections.reverse((JSONArray) v1);
                    }
                });
            }
        });
        return ret;
    }

    /**
     * Appends one point per call: every case adds exactly one element to each of its value arrays
     * and to xAxis, which keeps them the same length. appName is overwritten on every row, so the
     * last row's value remains. An unrecognised metric name sets only appName.
     */
    private void series(ResultSet resultSet, String metric, JSONObject data) throws SQLException {
        String xAxisValue = resultSet.getString("xAxis");
        data.put("appName",resultSet.getString("appName"));
        // The data column is read as a map of metric key to string value, and any missing key
        // falls back to "0". If the data column is SQL NULL, JDBC returns null here and the map
        // lookups throw NullPointerException, which reaches queryMetrics' caller.
        Map<String,String> dataMap = resultSet.getObject("data",Map.class);
        switch (metric) {
            case "heapMemory":
                fillMemoryData(resultSet, "heap", data);
                break;
            case "nonHeapMemory":
                fillMemoryData(resultSet, "non-heap", data);
                break;
            case "metaspace":
                fillMemoryData(resultSet, "pools.Metaspace", data);
                break;
            case "codeCache":
                fillMemoryData(resultSet, "pools.Code-Cache", data);
                break;
            case "GCDuration":
                Object fullGcMax, fullGcCount, youngGcMax, youngGmCount;
                // The presence of the G1 old-generation time key selects the G1 key names;
                // otherwise the PS-MarkSweep and PS-Scavenge names are used. A value that is not
                // an integer string, such as "12.5", makes Long.valueOf throw
                // NumberFormatException.
                if (dataMap.containsKey("kd.metrics.jvm.gc.G1-Old-Generation.time")) {
                    fullGcMax = Long.valueOf(dataMap.getOrDefault("kd.metrics.jvm.gc.G1-Old-Generation.time","0"));
                    fullGcCount = Long.valueOf(dataMap.getOrDefault("kd.metrics.jvm.gc.G1-Old-Generation.count","0"));
                    youngGcMax = Long.valueOf(dataMap.getOrDefault("kd.metrics.jvm.gc.G1-Young-Generation.time","0"));
                    youngGmCount = Long.valueOf(dataMap.getOrDefault("kd.metrics.jvm.gc.G1-Young-Generation.count","0"));
                } else {
                    fullGcMax = Long.valueOf(dataMap.getOrDefault("kd.metrics.jvm.gc.PS-MarkSweep.time","0"));
                    fullGcCount = Long.valueOf(dataMap.getOrDefault("kd.metrics.jvm.gc.PS-MarkSweep.count","0"));
                    youngGcMax = Long.valueOf(dataMap.getOrDefault("kd.metrics.jvm.gc.PS-Scavenge.time","0"));
                    youngGmCount = Long.valueOf(dataMap.getOrDefault("kd.metrics.jvm.gc.PS-Scavenge.count","0"));
                }
                // A present fullGc array is taken to mean all five arrays exist, since the else
                // branch always creates them together.
                JSONArray fullGc = data.getJSONArray("fullGc");
                if (fullGc != null) {
                    data.getJSONArray("xAxis").add(xAxisValue);
                    data.getJSONArray("fullGc").add(fullGcMax);
                    data.getJSONArray("fullGcCount").add(fullGcCount);
                    data.getJSONArray("youngGc").add(youngGcMax);
                    data.getJSONArray("youngGcCount").add(youngGmCount);
                } else {
                    JSONArray fullGcData = new JSONArray();
                    fullGcData.add(fullGcMax);
                    JSONArray fullGcCount1 = new JSONArray();
                    fullGcCount1.add(fullGcCount);
                    JSONArray yongGcData = new JSONArray();
                    yongGcData.add(youngGcMax);
                    JSONArray yongGcCOunt1 = new JSONArray();
                    yongGcCOunt1.add(youngGmCount);
                    JSONArray xAxisData = new JSONArray();
                    xAxisData.add(xAxisValue);
                    data.put("fullGc", fullGcData);
                    data.put("fullGcCount", fullGcCount1);
                    data.put("youngGc", yongGcData);
                    data.put("youngGcCount",yongGcCOunt1);
                    data.put("xAxis", xAxisData);
                }
                break;
            case "class":
                // The loaded-class count is parsed as a Long, so it must be an integer string.
                Long classValue = Long.valueOf(dataMap.getOrDefault("kd.metrics.jvm.system.LoadedClassCount.value","0"));
                JSONArray classData = data.getJSONArray("value");
                if (classData != null) {
                    classData.add(classValue);
                    data.getJSONArray("xAxis").add(xAxisValue);
                } else {
                    JSONArray array = new JSONArray();
                    array.add(classValue);
                    JSONArray xAxisData = new JSONArray();
                    data.put("value", array);
                    xAxisData.add(xAxisValue);
                    data.put("xAxis", xAxisData);
                }
                break;
            case "cpuLoadAvg":
                // Parsed as a Double, so fractional load averages such as "1.75" are accepted.
                Double cpu = Double.valueOf(dataMap.getOrDefault("kd.metrics.jvm.system.cpuLoadAvg.mean","0"));
                JSONArray value = data.getJSONArray("value");
                if (value != null) {
                    value.add(cpu);
                    data.getJSONArray("xAxis").add(xAxisValue);
                } else {
                    JSONArray array = new JSONArray();
                    array.add(cpu);
                    JSONArray xAxisData = new JSONArray();
                    data.put("value", array);
                    xAxisData.add(xAxisValue);
                    data.put("xAxis", xAxisData);
                }
                break;
            case "systemMem":
                fillPhysicalMemory(resultSet, "physicalMemory", data);
                break;
            case "swapMem":
                fillPhysicalMemory(resultSet, "swapSpace", data);
                break;
            case "sqlExecTime":
                // Two series, mean and max, share one xAxis; both are parsed as Double.
                Double meanValue = Double.valueOf(dataMap.getOrDefault("kd.metrics.sql.execute.mean","0"));
                Double maxValue = Double.valueOf(dataMap.getOrDefault("kd.metrics.sql.execute.max","0"));
                JSONArray mean = data.getJSONArray("mean");
                if (mean != null) {
                    mean.add(meanValue);
                    data.getJSONArray("max").add(maxValue);
                    data.getJSONArray("xAxis").add(xAxisValue);
                } else {
                    JSONArray meanData = new JSONArray();
                    meanData.add(meanValue);
                    JSONArray maxData = new JSONArray();
                    maxData.add(maxValue);
                    JSONArray xAxisData = new JSONArray();
                    xAxisData.add(xAxisValue);
                    data.put("max", maxData);
                    data.put("mean", meanData);
                    data.put("xAxis", xAxisData);
                }
                break;
            // Each of these metric names maps to one data-map key charted as the single "value"
            // series.
            case "webReqTime":
                fillSingerData(resultSet, "kd.metrics.servletfilter.requestTimer", data);
                break;
            case "dubboWaitTime":
                fillSingerData(resultSet, "kd.metrics.dubbo.thread.queuewait", data);
                break;
            case "discardCount":
                fillSingerData(resultSet, "kd.metrics.log.kafka.discardCount", data);
                break;
            case "heapMemoryUsage":
                fillSingerData(resultSet, "kd.metrics.jvm.memory.heap.usage", data);
                break;
            case "nonHeapMemoryUsage":
                fillSingerData(resultSet, "kd.metrics.jvm.memory.non-heap.usage", data);
                break;
            case "oomcount":
                fillSingerData(resultSet, "kd.metrics.jvm.oomcount", data);
                break;
            case "slow30second":
                fillSingerData(resultSet, "kd.metrics.sql.execute.slow30second", data);
                break;
            case "slow60second":
                fillSingerData(resultSet, "kd.metrics.sql.execute.slow60second", data);
                break;
            case "pigeonPublishMessage":
                fillSingerData(resultSet, "kd.metrics.mq.pigeon.publish.message.size", data);
                break;
            case "pigeonReceivedMessage":
                fillSingerData(resultSet, "kd.metrics.mq.pigeon.received.message.size", data);
                break;
            case "pigeonAckMessage":
                fillSingerData(resultSet, "kd.metrics.mq.pigeon.ack.message.size", data);
                break;
            // An unknown metric leaves the object with only appName and no arrays.
            default:
                break;
        }
    }

    /**
     * Appends one point to the single "value" series for the given data-map key, creating the
     * "value" and "xAxis" arrays on first use. Heap and non-heap usage ratios are turned into
     * percentages with two decimals. All other keys are added as parsed.
     */
    private void fillSingerData(ResultSet resultSet, String metric, JSONObject data) throws SQLException {
        Map<String,String> dataMap = resultSet.getObject("data",Map.class);
        String xAxis = resultSet.getString("xAxis");
        JSONArray value = data.getJSONArray("value");
        // Parsing is done before the branch, so a non-numeric string throws before any array is
        // touched and neither array grows.
        Double meanVa = Double.valueOf(dataMap.getOrDefault(metric,"0"));
        if (value != null) {
            if (metric.equals("kd.metrics.log.kafka.discardCount")) {
                value.add(meanVa == null ? new Double(0) : meanVa);
            } else if (metric.equals("kd.metrics.jvm.memory.heap.usage") || metric.equals("kd.metrics.jvm.memory.non-heap.usage")) {
                // The BigDecimal is built from the Double's string form, so 0.1 stays exactly 0.1
                // instead of its binary expansion. For example, 0.4567 × 100 gives 45.67, and
                // 0.12345 × 100 = 12.345 rounds HALF_UP to 12.35.
                value.add(meanVa == null ? new Double(0) : new BigDecimal(meanVa.toString()).multiply(BigDecimal.valueOf(100L)).setScale(2, RoundingMode.HALF_UP));
            } else {
                value.add(meanVa);
            }
            data.getJSONArray("xAxis").add(xAxis);
        } else {
            JSONArray array = new JSONArray();
            if (metric.equals("kd.metrics.log.kafka.discardCount")) {
                array.add(meanVa == null ? new Double(0) : meanVa);
            } else if (metric.equals("kd.metrics.jvm.memory.heap.usage") || metric.equals("kd.metrics.jvm.memory.non-heap.usage")) {
                array.add(meanVa == null ? new Double(0) : new BigDecimal(meanVa.toString()).multiply(BigDecimal.valueOf(100L)).setScale(2, RoundingMode.HALF_UP));
            } else {
                array.add(meanVa);
            }
            JSONArray xAxisData = new JSONArray();
            data.put("value", array);
            xAxisData.add(xAxis);
            data.put("xAxis", xAxisData);
        }
    }

    /**
     * Charts max, used and committed for one memory area, e.g. "heap" or "pools.Metaspace", under
     * the keys kd.metrics.jvm.memory.<area>.max/used/committed. Each value is divided by unit.
     */
    private void fillMemoryData(ResultSet resultSet, String metric, JSONObject data) throws SQLException {
        Map<String,String> dataMap = resultSet.getObject("data",Map.class);
        JSONArray max = data.getJSONArray("max");
        // Long.parseLong accepts only integer strings, so a value such as "1.5E9" throws
        // NumberFormatException. Example: 536870912 / 1048576 = 512.
        long maxValue = Long.parseLong(dataMap.getOrDefault(METRIC_MEMORY_PRE + metric + "." + MAX,"0")) / unit;
        long usedValue = Long.parseLong(dataMap.getOrDefault(METRIC_MEMORY_PRE + metric + "." + USED,"0")) / unit;
        long committedValue = Long.parseLong(dataMap.getOrDefault(METRIC_MEMORY_PRE + metric + "." + COMMITTED,"0")) / unit;
        String xAxis = resultSet.getString("xAxis");
        // A present "max" array is taken to mean used, committed and xAxis exist too, since they
        // are always created together below.
        if (max != null) {
            max.add(maxValue);
            data.getJSONArray("used").add(usedValue);
            data.getJSONArray("committed").add(committedValue);
            data.getJSONArray("xAxis").add(xAxis);
        } else {
            JSONArray maxData = new JSONArray();
            JSONArray usedData = new JSONArray();
            JSONArray committedData = new JSONArray();
            JSONArray xAxisData = new JSONArray();
            maxData.add(maxValue);
            usedData.add(usedValue);
            committedData.add(committedValue);
            xAxisData.add(xAxis);
            data.put("max", maxData);
            data.put("used", usedData);
            data.put("committed", committedData);
            data.put("xAxis", xAxisData);
        }
    }

    /**
     * Charts total, free and used for "physicalMemory" or "swapSpace" from
     * kd.metrics.jvm.system.<metric>.total/free/used, each divided by unit with truncation.
     */
    private void fillPhysicalMemory(ResultSet resultSet,String metric, JSONObject data) throws SQLException {
        Map<String,String> dataMap = resultSet.getObject("data",Map.class);
        String xAxisValue = resultSet.getString("xAxis");
        JSONArray total = data.getJSONArray("total");
        long totalValue = Long.parseLong(dataMap.getOrDefault(METRIC_SYSTEM + metric + ".total","0")) / unit;
        long freeValue = Long.parseLong(dataMap.getOrDefault(METRIC_SYSTEM + metric + ".free","0")) / unit;
        long usedValue = Long.parseLong(dataMap.getOrDefault(METRIC_SYSTEM + metric + ".used","0")) / unit;
        if (total != null) {
            total.add(totalValue);
            data.getJSONArray("xAxis").add(xAxisValue);
            data.getJSONArray("free").add(freeValue);
            data.getJSONArray("used").add(usedValue);
        } else {
            JSONArray totalData = new JSONArray();
            JSONArray freeData = new JSONArray();
            JSONArray usedData = new JSONArray();
            totalData.add(totalValue);
            freeData.add(freeValue);
            usedData.add(usedValue);
            JSONArray xAxisData = new JSONArray();
            xAxisData.add(xAxisValue);
            data.put("total", totalData);
            data.put("free", freeData);
            data.put("used", usedData);
            data.put("xAxis", xAxisData);
        }
    }

    /**
     * Returns the keys of the cluster node map from ClusterInstances, in that map's iteration
     * order. On failure the error is logged and the keys gathered so far are returned, possibly
     * none.
     */
    public List<String> activeNodesJson(){
        List<String> nodeList =new ArrayList<>(10);
        try {
            Map<String, String> nodesMap= ClusterInstances.getAllOriginNodesString();
            for (Map.Entry<String,String> entry:nodesMap.entrySet()) {
                nodeList.add(entry.getKey());
            }
        }catch (Exception e) {
            logger.error("get nodes error from zookeeper",e);
         }
        return nodeList;
    }

    /**
     * Builds the shared DBConfig once, using double-checked locking on the class. It reads the
     * system property apm.gov.clickhouse.config as java.util.Properties text with key=value lines
     * for ip, port, username, password, database and schema. Any exception thrown here leaves
     * dbConfig null, so the next call tries again.
     */
    public static DBConfig getCKDbconfig() {
        if (dbConfig == null) {
            synchronized (ClickhouseRepository.class) {
                if (dbConfig == null) {
                    String property = System.getProperty("apm.gov.clickhouse.config");
                    // A missing or empty property fails fast with a KDException, before any
                    // parsing.
                    if (StringUtils.isEmpty(property)) {
                        throw new KDException(BosErrorCode.bOS, "apm.gov.clickhouse.config is null!");
                    }
                    Properties properties = new Properties();
                    StringReader stringReader = new StringReader(property);
                    try {
                        properties.load(stringReader);
                    } catch (IOException e) {
                        throw new KDException(e, BosErrorCode.bOS, "load apm.gov.clickhouse.config error!");
                    }
                    // The ip entry is passed as the url argument of DBConfig.
                    String url = properties.getProperty(IP);
                    String port = properties.getProperty(PORT);
                    String username = properties.getProperty(UNAME);
                    String password = properties.getProperty(PD);
                    // Only the username and password go through Encrypters.decode; ip, port,
                    // database and schema are used as written.
                    username = getEncrypterStr(username);
                    password = getEncrypterStr(password);
                    String database = properties.getProperty(DATABASE);
                    String schema = properties.getProperty(SCHEMA);
                    // A missing or non-numeric port makes Integer.parseInt throw
                    // NumberFormatException before the assignment, so no partial config is ever
                    // cached.
                    dbConfig = new DBConfig(DBType.ClickHouse.getValue(), url, Integer.parseInt(port), database, username, password, schema);
                }
            }
        }
        return dbConfig;
    }

    /**
     * A null value is returned unchanged, so a missing credential stays null instead of being
     * passed to Encrypters.decode.
     */
    private static String getEncrypterStr(String str) {
        if (str != null) {
            str = Encrypters.decode(str);
        }
        return str;
    }
}
