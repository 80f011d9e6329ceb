package kd.bos.government.storage.impl.clickhouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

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

    private static final String CLUSTER = "ckt" + ThreadLocalRandom.current().nextInt(1000000, 9999999);

    static {
        // The table names default to <cluster>_apm_*_target.
        System.setProperty("clusterName", CLUSTER);
    }

    private static final String[] TABLES = {"apicalldata", "armorlinkdata", "serviceinstancerelation", "metrics"};

    private static boolean reachable;

    private final long now = System.currentTimeMillis();

    private final Storage storage = StorageFactory.getStorage(StorageType.CK);

    @BeforeAll
    public static void createTables() throws Exception {
        reachable = ping();
        if (!reachable) {
            return;
        }
        exec("CREATE TABLE " + table("apicalldata") + " (signature String, appId String, type String,"
                + " durationMicros Int64, collectionTime Int64) ENGINE = Memory");
        exec("CREATE TABLE " + table("armorlinkdata") + " (resource String, appName String, tenantId String,"
                + " instanceId String, timestamp Int64, averageRt Float64, blockQps Float64, exceptionQps Float64,"
                + " passQps Float64, totalQps Float64, threadNum Float64) ENGINE = Memory");
        exec("CREATE TABLE " + table("serviceinstancerelation") + " (srcService String, descService String,"
                + " srcServiceInstanceId String, descServiceInstanceId String, srcServiceType String,"
                + " destServiceType String, protocol String, destComponent String, durationMicros Int64,"
                + " timestamp Int64) ENGINE = Memory");
        exec("CREATE TABLE " + table("metrics") + " (instanceId String, appName String, ip String,"
                + " metrics_type String, xAxis String, timestamp Int64) ENGINE = Memory");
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
        String sql = "INSERT INTO " + table("apicalldata") + " VALUES (?, ?, ?, ?, ?)";
        insert(sql, "/a/list", "app1", "web", 1000L, now - 1000);
        insert(sql, "/a/list", "app1", "web", 3000L, now - 2000);
        insert(sql, "/b/save", "app2", "api", 500L, now - 1000);
        insert(sql, "/c/list", "app3", "web", 500L, now - 3600000);

        Map<String, Map<String, Object>> exact = storage.apiCallStats(new Date(now - 60000), new Date(now), "/a/list@@/b/save", null);
        assertEquals(2, exact.size());
        Map<String, Object> a = exact.get("/a/list");
        assertEquals(2L, a.get("count"));
        assertEquals(2.0, (Double) a.get("time"), 1e-9);
        assertEquals("app1", a.get("appId"));
        assertEquals("web", a.get("type"));
        assertEquals("api", exact.get("/b/save").get("type"));

        Map<String, Map<String, Object>> like = storage.apiCallStats(new Date(now - 60000), new Date(now), "list", null);
        assertEquals(Collections.singleton("/a/list"), like.keySet());
    }

    @Test
    public void apiCallStatsFiltersByType() throws Exception {
        String sql = "INSERT INTO " + table("apicalldata") + " VALUES (?, ?, ?, ?, ?)";
        for (long t = 1000; t <= 3000; t += 1000) {
            insert(sql, "/t/typed", "app4", "web", 1000L, now - t);
        }
        insert(sql, "/t/typed", "app4", "api", 1000L, now - 1000);

        Map<String, Map<String, Object>> web = storage.apiCallStats(new Date(now - 60000), new Date(now), "/t/typed@@", "web");
        assertEquals(Collections.singleton("/t/typed"), web.keySet());
        assertEquals(3L, web.get("/t/typed").get("count"));
        assertEquals("web", web.get("/t/typed").get("type"));
    }

    @Test
    public void armorLinkDataRatesArePerSecondOfTheWindow() throws Exception {
        String sql = "INSERT INTO " + table("armorlinkdata") + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        insert(sql, "res1", "appA", "t1", "i1", now - 1000, 10.0, 60.0, 0.0, 300.0, 360.0, 30.0);
        insert(sql, "res1", "appA", "t1", "i1", now - 2000, 20.0, 60.0, 0.0, 300.0, 360.0, 30.0);
        Map<String, Object> map = new HashMap<>();
        map.put("startDate", new Date(now - 60000));
        map.put("endDate", new Date(now));
        map.put("appName", "appA");
        map.put("tenantId", "t1");

        Map<String, Object> res = storage.queryArmorLinkData(map).get("res1");
        assertEquals(2L, res.get("count"));
        assertEquals(15L, res.get("averageRt"));
        // Sums over the 60 s window: 600 passed, 120 blocked, 60 threads.
        assertEquals(10L, res.get("passQps"));
        assertEquals(2L, res.get("blockQps"));
        assertEquals(1, res.get("threadNum"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void topoServiceInstancesGivesNodesAndEdges() throws Exception {
        String sql = "INSERT INTO " + table("serviceinstancerelation") + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        insert(sql, "svcA", "svcB", "a1", "b1", "service", "service", "http", "", 2000L, now - 1000);
        insert(sql, "svcA", "svcB", "a1", "b1", "service", "service", "http", "", 4000L, now - 2000);
        insert(sql, "svcA", "svcB", "a2", "b1", "service", "service", "http", "", 500L, now - 1000);
        insert(sql, "svcA", "svcC", "a1", "c1", "service", "service", "http", "", 500L, now - 1000);

        JSONObject topo = storage.queryTopoServiceInstances(new Date(now - 60000), new Date(now), "svcA", "svcB", "0");
        Collection<Map<String, Object>> nodes = (Collection<Map<String, Object>>) topo.get("nodes");
        Collection<Map<String, Object>> edges = (Collection<Map<String, Object>>) topo.get("edges");
        assertEquals(3, nodes.size());
        assertEquals(2, edges.size());
        Map<String, Object> edge = edges.stream().filter(e -> "a1".equals(e.get("source"))).findFirst().get();
        assertEquals("b1", edge.get("target"));
        assertEquals(2L, edge.get("tipCalls"));
        assertEquals("3ms", edge.get("tipCost"));
    }

    @Test
    public void metricsInitGivesInstanceListAndSeriesReportsServerError() throws Exception {
        String sql = "INSERT INTO " + table("metrics") + " VALUES (?, ?, ?, ?, ?, ?)";
        insert(sql, "i1", "appM", "10.0.0.1", "gauge", "x", now - 60000);
        insert(sql, "i1", "appM", "10.0.0.1", "gauge", "x", now - 30000);
        insert(sql, "i2", "appN", "10.0.0.2", "gauge", "x", now - 30000);
        Map<String, Object> params = new HashMap<>();
        params.put("start", "2000-01-01T00:00:00.000Z");
        params.put("init", true);

        JSONObject init = storage.queryMetrics(params);
        JSONObject instances = init.getJSONObject("instanceList");
        assertEquals(2, instances.size());
        assertEquals("dead", instances.get("appM\n10.0.0.1"));
        assertEquals("dead", instances.get("appN\n10.0.0.2"));

        // The series query needs a newer ClickHouse (SELECT * EXCEPT); its server error comes back as an entry.
        params.put("init", false);
        params.put("metrics", Arrays.asList("10.0.0.1-heapMemory"));
        JSONObject series = storage.queryMetrics(params);
        assertEquals(instances, series.getJSONObject("instanceList"));
        assertNotNull(series.getString("queryErrorMessage"));
        assertTrue(series.getString("queryErrorMessage").contains("Syntax error"), series.getString("queryErrorMessage"));
    }

    private static String table(String type) {
        return CLUSTER + "_apm_" + type + "_target";
    }

    private static boolean ping() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8123/ping").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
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

    private static void insert(String sql, Object... values) throws Exception {
        try (Connection c = DBHelper.getDBConnection(ClickhouseRepository.getCKDbconfig());
             PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                s.setObject(i + 1, values[i]);
            }
            s.executeUpdate();
        }
    }
}
