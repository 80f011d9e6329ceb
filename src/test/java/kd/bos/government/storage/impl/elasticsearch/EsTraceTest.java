/*
 * Tests traceList on the Elasticsearch storage, in both its optimized and unoptimized modes, over
 * five spans reported once before all tests. Every id, trace id and service name carries this
 * run's RUN prefix or suffix, so queries and assertions only see these spans. traceList() always
 * filters on the root service and a two-minute window, and callers add extra filters as key/value
 * pairs. chain() follows the returned tree through first children. The optimize property is
 * cleared after each test.
 */
package kd.bos.government.storage.impl.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageType;
import kd.bos.government.TestServers;
import kd.bos.government.reporter.ESReporter;
import kd.bos.government.storage.StorageFactory;
import kd.bos.trace.reporter.sword.SwordSpan;

import org.elasticsearch.search.SearchHit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * traceList over spans reported through ESReporter: trace t1 is r1 > c1 > g1, the older trace t2
 * is r2 > c2.
 */
public class EsTraceTest {

    /**
     * Base-36 clock value used as a prefix for ids and trace ids and a suffix for service names.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    private static final long NOW = System.currentTimeMillis();

    /** Service of the roots; one token for the analyser. */
    private static final String ROOT = "esbroot" + RUN;

    /** A name the analyser splits and lower-cases, so only serviceName.keyword matches it whole. */
    private static final String MID = "Order-Svc-" + RUN;

    /**
     * A single token like ROOT, so it matches without analysis issues.
     */
    private static final String LEAF = "esbleaf" + RUN;

    @BeforeAll
    public static void report() {
        // t1 starts at NOW-2000 and t2 at NOW-5000, so t1 is the newer trace; only the roots carry
        // appId and signature tags.
        List<GovernPoJo> spans = Arrays.asList(
                span("r1", null, ROOT, "t1", 10000, NOW - 2000, "EsbAppA", "OrderService.query"),
                span("c1", "r1", MID, "t1", 6000, NOW - 1999, null, null),
                span("g1", "c1", LEAF, "t1", 2000, NOW - 1998, null, null),
                span("r2", null, ROOT, "t2", 3000, NOW - 5000, "EsbAppB", "PayService.pay"),
                span("c2", "r2", MID, "t2", 1000, NOW - 4999, null, null));
        new ESReporter().reporter(spans);
        // Waits until the optimized query returns the full three-span chain and both trees, then
        // until the appId filter also finds t2.
        TestServers.poll(() -> traceList(), r -> chain(r).size() == 3 && ((List<?>) r.get("treeList")).size() == 2, 30000);
        TestServers.poll(() -> traceList("APPID", "esbappb"), r -> chain(r).size() == 2, 30000);
    }

    @AfterEach
    public void resetOptimize() {
        // Clearing it means each test starts in the default, optimized mode unless it sets the
        // property itself.
        System.clearProperty("monitor.trace.query.optimize");
    }

    @Test
    public void optimizedTraceListGivesTreeListTreeAndStatMap() {
        Map<String, Object> ret = traceList();
        List<Map<String, Object>> treeList = (List<Map<String, Object>>) ret.get("treeList");
        // The newer t1 comes before t2.
        assertEquals(Arrays.asList(RUN + "t1", RUN + "t2"), traceIds(ret));
        assertEquals("EsbAppA", treeList.get(0).get("appId"));
        assertEquals("OrderService.query", treeList.get(0).get("api"));
        assertEquals(Arrays.asList("r1", "c1", "g1"), chain(ret));
        Map<String, Integer> stat = new HashMap<>();
        stat.put(ROOT, 1);
        stat.put(MID, 1);
        stat.put(LEAF, 1);
        // ROOT and MID each count 1 even though both also occur in t2.
        assertEquals(stat, ret.get("statMap"));
    }

    @Test
    public void appIdAndApiNameFiltersIgnoreCaseAndPickTheTree() {
        // The key "APPID" and the value "esbappb" both differ in case from the stored appId
        // "EsbAppB", yet t2 is still found.
        Map<String, Object> byApp = traceList("APPID", "esbappb");
        assertEquals(Collections.singletonList(RUN + "t2"), traceIds(byApp));
        assertEquals(Arrays.asList("r2", "c2"), chain(byApp));
        // "ORDERSERVICE" matches t1's signature OrderService.query regardless of case.
        assertEquals(Collections.singletonList(RUN + "t1"), traceIds(traceList("apiName", "ORDERSERVICE")));
    }

    @Test
    public void unoptimizedTraceListGivesListAndTree() {
        System.setProperty("monitor.trace.query.optimize", "false");
        Map<String, Object> ret = traceList();
        // The unoptimized form returns raw hits: the three spans of t1.
        assertEquals(3, ((SearchHit[]) ret.get("list")).length);
        assertEquals(Arrays.asList("r1", "c1", "g1"), chain(ret));
        assertNull(ret.get("statMap"));
    }

    @Test
    public void maskServiceNameMasksAnAnalysedName() {
        Map<String, Object> ret = traceList("maskServiceName", MID);
        // Masking MID drops it from statMap, leaving the root and leaf services.
        assertEquals(new HashSet<>(Arrays.asList(ROOT, LEAF)), ((Map<?, ?>) ret.get("statMap")).keySet());
        // With c1 masked, the chain stops at r1 because no first child remains.
        assertEquals(Collections.singletonList("r1"), chain(ret));
    }

    @Test
    public void maskedRootLeavesTheFirstSpanAsRootWithItsChildren() {
        System.setProperty("monitor.trace.query.optimize", "false");
        Map<String, Object> ret = traceList("maskServiceName", ROOT);
        // Masking ROOT leaves c1 and g1 in the hits, and c1 becomes the tree's root.
        assertEquals(2, ((SearchHit[]) ret.get("list")).length);
        assertEquals(Arrays.asList("c1", "g1"), chain(ret));
    }

    private static SwordSpan span(String id, String parentId, String service, String traceId, int duration,
            long timestamp, String appId, String signature) {
        SwordSpan span = new SwordSpan();
        // The RUN prefix makes ids and trace ids unique per run; chain() strips it again.
        span.put("id", RUN + id);
        if (parentId != null) {
            span.put("parentId", RUN + parentId);
        }
        span.put("traceId", RUN + traceId);
        span.put("name", "http://127.0.0.1/" + service);
        span.put("serviceName", service);
        span.put("duration", duration);
        span.put("timestamp_millis", timestamp);
        // Non-root spans get an empty tags map rather than none.
        Map<String, Object> tags = new HashMap<>();
        if (appId != null) {
            tags.put("appId", appId);
            tags.put("APICall.signature", signature);
        }
        span.put("tags", tags);
        return span;
    }

    private static Map<String, Object> traceList(String... extra) {
        Map<String, String> params = new HashMap<>();
        params.put("from", String.valueOf(NOW - 60000));
        params.put("to", String.valueOf(NOW + 60000));
        params.put("serviceName", ROOT);
        // Extra arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extra.length; i += 2) {
            params.put(extra[i], extra[i + 1]);
        }
        // The params carry the same window as the Date arguments, as millisecond strings.
        return StorageFactory.getStorage(StorageType.ELASTICSEARCH)
                .traceList(new Date(NOW - 60000), new Date(NOW + 60000), params);
    }

    private static List<Object> traceIds(Map<String, Object> ret) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> node : (List<Map<String, Object>>) ret.get("treeList")) {
            // Each treeList entry holds its trace id under "value".
            ids.add(node.get("value"));
        }
        return ids;
    }

    /**
     * The span ids, without the run prefix, from the tree's root down its first children.
     */
    private static List<String> chain(Map<String, Object> ret) {
        List<String> ids = new ArrayList<>();
        JSONArray tree = (JSONArray) ret.get("tree");
        // A missing or empty tree yields an empty chain.
        JSONObject node = tree == null || tree.isEmpty() ? null : tree.getJSONObject(0);
        while (node != null) {
            ids.add(node.getString("id").substring(RUN.length()));
            JSONArray children = node.getJSONArray("children");
            node = children == null || children.isEmpty() ? null : children.getJSONObject(0);
        }
        return ids;
    }
}
