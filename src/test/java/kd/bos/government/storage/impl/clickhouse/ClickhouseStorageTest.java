package kd.bos.government.storage.impl.clickhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import kd.bos.govern.StorageType;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * ClickhouseStorage against the ClickHouse server on 127.0.0.1:8123, over tables of this class's own cluster.
 */
public class ClickhouseStorageTest {

    /**
     * A seven-digit random suffix, for example "ckt1234567", so tables from another run are never
     * queried.
     */
    private static final String CLUSTER = "ckt" + ThreadLocalRandom.current().nextInt(1000000, 9999999);

    static {
        // The table names default to <cluster>_apm_*_target.
        System.setProperty("clusterName", CLUSTER);
    }

    /**
     * Must list every table that createTables makes, because dropTables only drops the names given
     * here.
     */
    private static final String[] TABLES = {"apicalldata", "armorlinkdata", "serviceinstancerelation", "metrics",
        "span", "eventdata", "multitenant"};

    // Column lists of the inserts, in value order.
    private static final String APICALL = "signature, appId, type, durationMicros, collectionTime";
    /**
     * The order of the values in every serviceinstancerelation insert.
     */
    private static final String RELATION = "srcService, descService, srcServiceInstanceId, descServiceInstanceId,"
            + " srcServiceType, destServiceType, protocol, destComponent, durationMicros, timestamp";
    private static final String SPAN = "traceId, id, parentId, serviceName, name, instanceId, timestamp_millis, duration, tags";

    /**
     * Set once before all tests; when it is false, createTables returns early and requireServer
     * skips each test.
     */
    private static boolean reachable;

    /**
     * JUnit builds a new instance for each test, so every test has its own now, and its rows fall
     * inside the 60 s windows it queries.
     */
    private final long now = System.currentTimeMillis();

    private final Storage storage = StorageFactory.getStorage(StorageType.CK);

    @BeforeAll
    public static void createTables() throws Exception {
        reachable = ping();
        if (!reachable) {
            return;
        }
        // The column names match the insert lists used by the tests; create also adds _insert_time
        // to each table.
        create("apicalldata", "signature String, appId String, type String, durationMicros Int64, collectionTime Int64");
        create("armorlinkdata", "resource String, appName String, tenantId String, instanceId String, timestamp Int64,"
                + " averageRt Float64, blockQps Float64, exceptionQps Float64, passQps Float64, totalQps Float64,"
                + " threadNum Float64");
        create("serviceinstancerelation", "srcService String, descService String, srcServiceInstanceId String,"
                + " descServiceInstanceId String, srcServiceType String, destServiceType String, protocol String,"
                + " destComponent String, durationMicros Int64, timestamp Int64");
        create("metrics", "instanceId String, appName String, ip String, metrics_type String, xAxis String,"
                + " timestamp Int64, data Map(String, String)");
        create("span", "traceId String, id String, parentId String, serviceName String, name String, instanceId String,"
                + " timestamp_millis Int64, duration Int64, tags Map(String, String)");
        create("eventdata", "timestamp Int64, firstEventType String, secondEventType String, sceneName String,"
                + " clusterName String, appName String, appId String, formId String, opKey String, instanceId String,"
                + " ip String, traceId String, tenantId String, accountId String, userId String, userName String,"
                + " message String");
        create("multitenant", "timestamp Int64, ip String, resourceName String, accountId String");
    }

    @BeforeEach
    public void requireServer() {
        // Checked per test so that surefire reports each one skipped with the reason.
        Assumptions.assumeTrue(reachable, "ClickHouse is not reachable on http://127.0.0.1:8123/ping");
    }

    @AfterAll
    public static void dropTables() throws Exception {
        if (reachable) {
            for (String t : TABLES) {
                exec("DROP TABLE IF EXISTS " + table(t));
            }
        }
    }

    @Test
    public void apiCallStatsPerSignatureByExactNamesAndSubstring() throws Exception {
        String sql = insertSql("apicalldata", APICALL);
        // Two /a/list calls of 1000 and 3000 µs, one /b/save call, and one /c/list call an hour
        // old that lies outside the 60 s window.
        insert(sql, "/a/list", "app1", "web", 1000L, now - 1000);
        insert(sql, "/a/list", "app1", "web", 3000L, now - 2000);
        insert(sql, "/b/save", "app2", "api", 500L, now - 1000);
        insert(sql, "/c/list", "app3", "web", 500L, now - 3600000);

        // "@@" separates signatures that must match exactly; both named signatures come back,
        // keyed by signature.
        Map<String, Map<String, Object>> exact = storage.apiCallStats(new Date(now - 60000), new Date(now), "/a/list@@/b/save", null);
        assertEquals(2, exact.size());
        Map<String, Object> a = exact.get("/a/list");
        assertEquals(2L, a.get("count"));
        // 2.0 is the mean of 1000 and 3000 µs given in milliseconds: (1000 + 3000) / 2 = 2000 µs.
        assertEquals(2.0, (Double) a.get("time"), 1e-9);
        assertEquals("app1", a.get("appId"));
        assertEquals("web", a.get("type"));
        assertEquals("api", exact.get("/b/save").get("type"));

        // Without "@@" the text is matched as a substring: "list" matches /a/list and /c/list, but
        // /c/list falls outside the window, so only /a/list is left.
        Map<String, Map<String, Object>> like = storage.apiCallStats(new Date(now - 60000), new Date(now), "list", null);
        assertEquals(Collections.singleton("/a/list"), like.keySet());
    }

    @Test
    public void apiCallStatsFiltersByType() throws Exception {
        String sql = insertSql("apicalldata", APICALL);
        // Three web calls at 1, 2 and 3 s ago, then one api call with the same signature.
        for (long t = 1000; t <= 3000; t += 1000) {
            insert(sql, "/t/typed", "app4", "web", 1000L, now - t);
        }
        insert(sql, "/t/typed", "app4", "api", 1000L, now - 1000);

        // A trailing "@@" with one name still means an exact match; the "web" type drops the api
        // row, so the count is 3.
        Map<String, Map<String, Object>> web = storage.apiCallStats(new Date(now - 60000), new Date(now), "/t/typed@@", "web");
        assertEquals(Collections.singleton("/t/typed"), web.keySet());
        assertEquals(3L, web.get("/t/typed").get("count"));
        assertEquals("web", web.get("/t/typed").get("type"));
    }

    @Test
    public void armorLinkDataRatesArePerSecondOfTheWindow() throws Exception {
        String sql = insertSql("armorlinkdata", "resource, appName, tenantId, instanceId, timestamp, averageRt,"
                + " blockQps, exceptionQps, passQps, totalQps, threadNum");
        // Two samples for res1: averageRt 10 and 20, and the same passQps, blockQps and threadNum
        // in each.
        insert(sql, "res1", "appA", "t1", "i1", now - 1000, 10.0, 60.0, 0.0, 300.0, 360.0, 30.0);
        insert(sql, "res1", "appA", "t1", "i1", now - 2000, 20.0, 60.0, 0.0, 300.0, 360.0, 30.0);
        Map<String, Object> map = new HashMap<>();
        map.put("startDate", new Date(now - 60000));
        map.put("endDate", new Date(now));
        map.put("appName", "appA");
        map.put("tenantId", "t1");

        Map<String, Object> res = storage.queryArmorLinkData(map).get("res1");
        assertEquals(2L, res.get("count"));
        // The mean of 10 and 20, returned as a long 15.
        assertEquals(15L, res.get("averageRt"));
        // Sums over the 60 s window: 600 passed, 120 blocked, 60 threads.
        assertEquals(10L, res.get("passQps"));
        assertEquals(2L, res.get("blockQps"));
        // threadNum is expected as an int 1 (60 / 60), while the other rates come back as longs.
        assertEquals(1, res.get("threadNum"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void topoServiceInstancesGivesNodesAndEdges() throws Exception {
        String sql = insertSql("serviceinstancerelation", RELATION);
        // a1 calls b1 twice (2000 and 4000 µs), a2 calls b1 once, and a1 calls c1 of svcC once.
        insert(sql, "svcA", "svcB", "a1", "b1", "service", "service", "http", "", 2000L, now - 1000);
        insert(sql, "svcA", "svcB", "a1", "b1", "service", "service", "http", "", 4000L, now - 2000);
        insert(sql, "svcA", "svcB", "a2", "b1", "service", "service", "http", "", 500L, now - 1000);
        insert(sql, "svcA", "svcC", "a1", "c1", "service", "service", "http", "", 500L, now - 1000);

        // Asking for svcA to svcB drops the svcC row, which leaves the nodes a1, a2 and b1 and the
        // edges a1→b1 and a2→b1.
        JSONObject topo = storage.queryTopoServiceInstances(new Date(now - 60000), new Date(now), "svcA", "svcB", "0");
        Collection<Map<String, Object>> nodes = (Collection<Map<String, Object>>) topo.get("nodes");
        Collection<Map<String, Object>> edges = (Collection<Map<String, Object>>) topo.get("edges");
        assertEquals(3, nodes.size());
        assertEquals(2, edges.size());
        Map<String, Object> edge = edges.stream().filter(e -> "a1".equals(e.get("source"))).findFirst().get();
        assertEquals("b1", edge.get("target"));
        assertEquals(2L, edge.get("tipCalls"));
        // Two calls with a mean of (2000 + 4000) / 2 = 3000 µs, shown as "3ms".
        assertEquals("3ms", edge.get("tipCost"));
    }

    @Test
    public void metricsInitGivesInstanceListAndSeriesGivesGaugePointsOldestFirst() throws Exception {
        String sql = insertSql("metrics", "instanceId, appName, ip, metrics_type, xAxis, timestamp, data");
        // heap takes used and max in MiB; i1 has two gauge rows and one counter row, and i2 has a
        // different ip and app.
        insert(sql, "i1", "appM", "10.0.0.1", "gauge", "10:10", now - 60000, heap(1, 2));
        insert(sql, "i1", "appM", "10.0.0.1", "counter", "10:15", now - 45000, heap(5, 5));
        insert(sql, "i1", "appM", "10.0.0.1", "gauge", "10:20", now - 30000, heap(2, 2));
        insert(sql, "i2", "appN", "10.0.0.2", "gauge", "10:20", now - 30000, heap(3, 3));
        Map<String, Object> params = new HashMap<>();
        // A start far in the past puts every inserted row in range; init asks for the instance
        // list only.
        params.put("start", "2000-01-01T00:00:00.000Z");
        params.put("init", true);

        JSONObject init = storage.queryMetrics(params);
        JSONObject instances = init.getJSONObject("instanceList");
        assertEquals(2, instances.size());
        // Instances are keyed "appName\nip", and both are expected to be reported as "dead".
        assertEquals("dead", instances.get("appM\n10.0.0.1"));
        assertEquals("dead", instances.get("appN\n10.0.0.2"));

        params.put("init", false);
        // A series is asked for as "<ip>-heapMemory".
        params.put("metrics", Arrays.asList("10.0.0.1-heapMemory"));
        JSONObject series = storage.queryMetrics(params);
        assertEquals(instances, series.getJSONObject("instanceList"));
        assertNull(series.get("queryErrorMessage"));
        JSONObject heap = series.getJSONObject("10.0.0.1-heapMemory");
        assertEquals(Arrays.asList("10:10", "10:20"), heap.getJSONArray("xAxis"));
        // Used heap is stored in bytes, 1 << 20 and 2 << 20, and comes back as 1 and 2 MiB; the
        // counter row at 10:15 is left out, and the points run oldest first.
        assertEquals(Arrays.asList(1L, 2L), heap.getJSONArray("used"));
        assertEquals(Arrays.asList(2L, 2L), heap.getJSONArray("max"));
        assertEquals("appM", heap.get("appName"));
    }

    @Test
    public void apiCallDetailGivesTheSignaturesRowsNewestFirst() throws Exception {
        String sql = insertSql("apicalldata", APICALL);
        insert(sql, "/d/detail", "app5", "web", 3000L, now - 2000);
        insert(sql, "/d/detail", "app5", "web", 1000L, now - 1000);
        insert(sql, "/d/other", "app5", "web", 2000L, now - 1000);

        List<Map<String, Object>> rows = storage.apiCallDetail(new Date(now - 60000), new Date(now), "/d/detail");
        assertEquals(2, rows.size());
        // The keys follow the table's column order, and _insert_time is left out.
        assertEquals(Arrays.asList("signature", "appId", "type", "durationMicros", "collectionTime"),
                new ArrayList<>(rows.get(0).keySet()));
        // Newest first: the row from 1 s ago (1000 µs) comes before the row from 2 s ago (3000
        // µs), and /d/other is not included.
        assertEquals(1000L, rows.get(0).get("durationMicros"));
        assertEquals(3000L, rows.get(1).get("durationMicros"));
    }

    @Test
    public void eventDataMatchesFiltersAndKeywordNewestFirst() throws Exception {
        // Only three columns are given; the other eventdata columns take ClickHouse's default
        // values.
        String sql = insertSql("eventdata", "timestamp, appName, message");
        insert(sql, now - 3000, "appE", "read timeout");
        insert(sql, now - 1000, "appE", "connect timeout");
        insert(sql, now - 2000, "appE", "ok");
        insert(sql, now - 1000, "appF", "timeout");
        Map<String, String> params = new HashMap<>();
        params.put("appName", "appE");
        params.put("keyword", "timeout");

        // The appName filter drops appF and the keyword substring drops "ok", which leaves two
        // rows, newest first.
        List<Map<String, Object>> rows = storage.eventData(new Date(now - 60000), new Date(now), params);
        assertEquals(Arrays.asList("connect timeout", "read timeout"),
                rows.stream().map(r -> r.get("message")).collect(Collectors.toList()));
        assertFalse(rows.get(0).containsKey("_insert_time"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void traceListGivesRootSpansAndTheNewestTreeWithoutMaskedServices() throws Exception {
        String sql = insertSql("span", SPAN);
        // Trace t1 has the root r1 (empty parentId), the children c1 and c2, and the grandchild g1
        // under c1, with c2 on the masked service. Trace t2 has only the older root r2.
        insert(sql, "t1", "r1", "", "svcA", "http://h/app/list", "i1", now - 5000, 10000L, tags("appId", "app1"));
        insert(sql, "t1", "c1", "r1", "svcB", "b", "i2", now - 4990, 4000L, tags());
        insert(sql, "t1", "c2", "r1", "svcMask", "m", "i3", now - 4980, 2000L, tags());
        insert(sql, "t1", "g1", "c1", "svcC", "c", "i4", now - 4985, 1000L, tags());
        insert(sql, "t2", "r2", "", "svcA", "http://h/x", "i1", now - 6000, 3000L,
                tags("APICall.appId", "app2", "APICall.signature", "/x/save"));
        Map<String, String> params = new HashMap<>();
        params.put("maskServiceName", "svcMask");

        // maskServiceName removes svcMask spans from the tree and from statMap.
        Map<String, Object> ret = storage.traceList(new Date(now - 60000), new Date(now), params);
        List<Map<String, Object>> treeList = (List<Map<String, Object>>) ret.get("treeList");
        assertEquals(2, treeList.size());
        // Roots are listed newest first: r1 at 5 s ago before r2 at 6 s ago.
        assertEquals("r1", treeList.get(0).get("id"));
        assertEquals("app1", treeList.get(0).get("appId"));
        assertEquals("/app/list", treeList.get(0).get("api"));
        assertEquals("svcA[10ms]", treeList.get(0).get("label"));
        // r2 has no appId tag, so appId and api come from its APICall.appId and APICall.signature
        // tags.
        assertEquals("app2", treeList.get(1).get("appId"));
        assertEquals("/x/save", treeList.get(1).get("api"));

        // tree holds the tree of the newest trace, t1.
        JSONObject root = ((JSONArray) ret.get("tree")).getJSONObject(0);
        assertEquals("r1", root.getString("id"));
        JSONArray children = root.getJSONArray("children");
        assertEquals(1, children.size());
        assertEquals("c1", children.getJSONObject(0).getString("id"));
        assertEquals("g1", children.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("id"));
        Map<String, Integer> stat = new HashMap<>();
        stat.put("svcA", 1);
        stat.put("svcB", 1);
        stat.put("svcC", 1);
        // One span each for svcA, svcB and svcC; the masked service has no entry.
        assertEquals(stat, ret.get("statMap"));
    }

    @Test
    public void unoptimizedTreeHoldsNoCookiesOrSessionIdOfAnySpan() throws Exception {
        // Two hours back keeps these rows out of the 60 s windows of the other tests.
        long at = now - 7200000;
        String sql = insertSql("span", SPAN);
        insert(sql, "t5", "r5", "", "svcA", "a", "i1", at, 5000L, tags("cookies", "k", "sessionId", "s"));
        insert(sql, "t5", "c5", "r5", "svcB", "b", "i2", at + 1, 2000L, tags("cookies", "k", "sessionId", "s"));
        // Switches traceList to its unoptimized path; finally clears the property so later tests
        // use the default.
        System.setProperty("monitor.trace.query.optimize", "false");
        try {
            Map<String, Object> ret = storage.traceList(new Date(at - 1000), new Date(at + 1000), new HashMap<>());
            JSONObject root = ((JSONArray) ret.get("tree")).getJSONObject(0);
            JSONObject child = root.getJSONArray("children").getJSONObject(0);
            assertEquals("c5", child.getString("id"));
            for (JSONObject span : Arrays.asList(root, child)) {
                // Both spans were stored with cookies and sessionId tags, and both come back with
                // no tags at all.
                assertEquals(Collections.emptySet(), span.getJSONObject("tags").keySet());
            }
        } finally {
            System.clearProperty("monitor.trace.query.optimize");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void traceListCountsARootSpanWithoutTagsAsWeb() throws Exception {
        // An hour back, queried with a 2 s window, so only this root is in range.
        long at = now - 3600000;
        insert(insertSql("span", SPAN), "t3", "r3", "", "svcH", "http://h/home", "i1", at, 500L, tags());
        Map<String, String> params = new HashMap<>();
        // A root span without tags counts as app "web", so this filter keeps it.
        params.put("APPID", "web");

        Map<String, Object> ret = storage.traceList(new Date(at - 1000), new Date(at + 1000), params);
        List<Map<String, Object>> treeList = (List<Map<String, Object>>) ret.get("treeList");
        assertEquals(1, treeList.size());
        assertEquals("web", treeList.get(0).get("appId"));
        assertEquals("/home", treeList.get(0).get("api"));
    }

    @Test
    public void tenantMetricsFilterIpsAndTheDimensionsColumnNewestFirst() throws Exception {
        String sql = insertSql("multitenant", "timestamp, ip, resourceName, accountId");
        insert(sql, now - 2000, "10.0.0.5", "res1", "acc1");
        insert(sql, now - 1000, "10.0.0.5", "res1", "acc2");
        insert(sql, now - 1000, "10.0.0.5", "res2", "acc1");
        insert(sql, now - 1000, "10.0.0.6", "res1", "acc1");
        Map<String, Object> params = new HashMap<>();
        params.put("start", "2000-01-01T00:00:00.000Z");
        params.put("metrics", Arrays.asList("10.0.0.5-res1"));

        JSONArray byResource = storage.queryTenantMetrics(params);
        assertEquals(2, byResource.size());
        assertEquals("acc2", byResource.getJSONObject(0).get("accountId"));
        // timestamp comes back as a Date.
        assertEquals(new Date(now - 1000), byResource.getJSONObject(0).get("timestamp"));
        assertEquals("acc1", byResource.getJSONObject(1).get("accountId"));
        assertFalse(byResource.getJSONObject(0).containsKey("_insert_time"));

        // Any other dimension filters accountId.
        params.put("dimension", "account");
        params.put("metrics", Arrays.asList("10.0.0.5-acc1"));
        JSONArray byAccount = storage.queryTenantMetrics(params);
        assertEquals(2, byAccount.size());
        assertEquals("res2", byAccount.getJSONObject(0).get("resourceName"));
        assertEquals("res1", byAccount.getJSONObject(1).get("resourceName"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void topoGivesServiceAndComponentNodesAndEdges() throws Exception {
        // Two hours back keeps these rows out of the other tests' windows.
        long at = now - 7200000;
        String sql = insertSql("serviceinstancerelation", RELATION);
        // User-web (a user) calls svcT1, svcT1 calls svcT2, and svcT1 calls the mysql component
        // over jdbc.
        insert(sql, "User-web", "svcT1", "u1", "t1a", "user", "service", "http", "", 1000L, at);
        insert(sql, "svcT1", "svcT2", "t1a", "t2a", "service", "service", "http", "", 2000L, at);
        insert(sql, "svcT1", "mysql", "t1a", "db1:3306", "service", "component", "jdbc", "mysql", 500L, at);

        // The null arguments apply no service filter, so all three edges in the window come back.
        JSONObject topo = storage.queryTopo(new Date(at - 1000), new Date(at + 1000), null, null, null);
        Map<String, Map<String, Object>> nodes = new HashMap<>();
        ((Collection<Map<String, Object>>) topo.get("nodes")).forEach(n -> nodes.put((String) n.get("id"), n));
        assertEquals(new HashSet<>(Arrays.asList("User-web", "svcT1", "svcT2", "mysql")), nodes.keySet());
        assertEquals("User-web", nodes.get("User-web").get("label"));
        // The user node has only its id and label.
        assertEquals(2, nodes.get("User-web").size());
        assertEquals("1{#node#}\nsvcT1", nodes.get("svcT1").get("label"));
        // The instances of svcT1 are only t1a.
        assertEquals(Arrays.asList("t1a"), nodes.get("svcT1").get("instances"));
        assertEquals("jdbc", nodes.get("mysql").get("protocol"));
        assertEquals("mysql", nodes.get("mysql").get("node_type"));
        Collection<Map<String, Object>> edges = (Collection<Map<String, Object>>) topo.get("edges");
        assertEquals(3, edges.size());
        Map<String, Object> db = edges.stream().filter(e -> "mysql".equals(e.get("target"))).findFirst().get();
        // The component edge has level 3, and its 500 µs cost is shown with one decimal and μs,
        // unlike the "3ms" for 3000 µs.
        assertEquals(3, db.get("level"));
        assertEquals("500.0μs", db.get("tipCost"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void invokeDetailGivesThePairsCallsOverTheUsedTimeInOrder() throws Exception {
        String sql = insertSql("serviceinstancerelation", RELATION);
        // d1 calls e1 three times (2000, 4000 and 1000 µs); the d2 call is excluded by the pair
        // filter.
        insert(sql, "svcD", "svcE", "d1", "e1", "service", "service", "http", "", 2000L, now - 1000);
        insert(sql, "svcD", "svcE", "d1", "e1", "service", "service", "http", "", 4000L, now - 2000);
        insert(sql, "svcD", "svcE", "d1", "e1", "service", "service", "http", "", 1000L, now - 1000);
        insert(sql, "svcD", "svcE", "d2", "e1", "service", "service", "http", "", 5000L, now - 1000);

        // Sorted by durationMicros, descending; the 1500 threshold drops the 1000 µs call, which
        // leaves 4000 and then 2000.
        JSONObject detail = storage.queryInvokeDetail(new Date(now - 60000), new Date(now), "d1", "e1",
                "durationMicros", 10, 1500, "desc");
        List<Map<String, Object>> data = (List<Map<String, Object>>) detail.get("data");
        assertEquals(Arrays.asList(4000L, 2000L), data.stream().map(r -> r.get("durationMicros")).collect(Collectors.toList()));
        assertFalse(data.get(0).containsKey("_insert_time"));
    }

    private static String table(String type) {
        // For example "ckt1234567_apm_span_target".
        return CLUSTER + "_apm_" + type + "_target";
    }

    private static boolean ping() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8123/ping").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            // Only HTTP 200 counts as reachable; a refused connection or the 2 s connect or read
            // timeout returns false through the catch.
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private static void exec(String sql) throws Exception {
        try (Connection c = DBHelper.getDBConnection(ClickhouseRepository.getCKDbconfig());
             Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    private static void create(String type, String columns) throws Exception {
        // Every table gets _insert_time, filled with the insert time; Memory tables keep their
        // rows in server memory only.
        exec("CREATE TABLE " + table(type) + " (" + columns + ", _insert_time DateTime DEFAULT now()) ENGINE = Memory");
    }

    private static String insertSql(String type, String columns) {
        // One "?" for each comma-separated column; APICALL has five columns, so it gives "?, ?, ?,
        // ?, ?".
        String marks = String.join(", ", Collections.nCopies(columns.split(",").length, "?"));
        return "INSERT INTO " + table(type) + " (" + columns + ") VALUES (" + marks + ")";
    }

    private static Map<String, String> tags(String... keysAndValues) {
        Map<String, String> tags = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Arguments are read as key and value pairs; an odd count throws
            // ArrayIndexOutOfBoundsException on the last key.
            tags.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return tags;
    }

    private static Map<String, String> heap(long usedMiB, long maxMiB) {
        // Shifting left by 20 turns MiB into bytes, so 2 becomes 2097152; the values are strings
        // because data is a Map(String, String) column.
        return tags("kd.metrics.jvm.memory.heap.used", String.valueOf(usedMiB << 20),
                "kd.metrics.jvm.memory.heap.max", String.valueOf(maxMiB << 20));
    }

    private static void insert(String sql, Object... values) throws Exception {
        // Each insert opens its own connection and closes it with try-with-resources.
        try (Connection c = DBHelper.getDBConnection(ClickhouseRepository.getCKDbconfig());
             PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                s.setObject(i + 1, values[i]);
            }
            s.executeUpdate();
        }
    }
}
