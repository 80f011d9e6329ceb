/*
 * Reports a fixed set of topology, component, API call, span, event and armor records once, waits
 * until Elasticsearch counts them all, then checks the read queries one per test. Every record
 * shares the NOW timestamp base and the esaRun tag. The tag lets the setup count only this run's
 * documents, and the timestamps keep every record inside the FROM–TO window. Names are prefixed
 * with RUN, so records of other runs in the same indexes do not match the name-based filters.
 */
package kd.bos.government.storage.impl.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.armor.transport.command.vo.NodeVo;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.StorageType;
import kd.bos.govern.eventdata.EventData;
import kd.bos.government.StorageReporterService;
import kd.bos.government.TestServers;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.trace.reporter.topology.TopologyData;
import kd.bos.trace.reporter.topology.TopologyServiceData;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The read queries of jobs 4 to 9 over records reported through the registered ESReporter.
 */
public class EsQueryTest {

    /**
     * Unique per run. It also serves as the esaRun value on every document.
     */
    private static final String RUN = "esa" + System.currentTimeMillis();

    private static final String A = RUN + "-a";

    private static final String B = RUN + "-b";

    private static final String A1 = RUN + "-a1";

    private static final String B1 = RUN + "-b1";

    private static final String REDIS = RUN + "-redis";

    private static final String ORDERS = RUN + "-orders";

    private static final String SAVE = RUN + ".Order.save";

    private static final String LOAD = RUN + ".Order.load";

    /**
     * Captured once, so that record times and the query window share one base.
     */
    private static final long NOW = System.currentTimeMillis();

    /** A 60-second window around the records. */
    private static final Date FROM = new Date(NOW - 30000);

    private static final Date TO = new Date(NOW + 30000);

    private static Storage storage;

    /**
     * Seventeen records are built in total; the count poll below waits until at least that many
     * are searchable.
     */
    @BeforeAll
    public static void report() throws Exception {
        List<GovernPoJo> data = new ArrayList<>();
        // Two A1 → B1 service calls of 2000 and 4000 μs. Their mean of 3000 μs is what the
        // topology asserts expect.
        for (int micros : new int[] {2000, 4000}) {
            data.add(doc(new TopologyServiceData(), "srcService", A, "descService", B, "srcServiceInstanceId", A1,
                    "descServiceInstanceId", B1, "srcServiceType", "cloud", "destServiceType", "service",
                    "destComponent", "MService", "protocol", "http", "durationMicros", micros, "timestamp", NOW - micros));
        }
        // A call from A to a Redis component, 500 μs long. It gives a component child and an edge
        // shown in microseconds.
        data.add(doc(new TopologyServiceData(), "srcService", A, "descService", REDIS, "srcServiceInstanceId", A1,
                "descServiceInstanceId", REDIS, "srcServiceType", "cloud", "destServiceType", "component",
                "destComponent", "Redis", "protocol", "redis", "durationMicros", 500, "timestamp", NOW));
        // Two DB calls to ORDERS of 1000 and 3000 μs, with a mean of 2000 μs. The third record
        // calls B through MService, which the topology leaves out as a child.
        data.add(component(ORDERS, "jdbc", "DB", 1000));
        data.add(component(ORDERS, "jdbc", "DB", 3000));
        data.add(component(B, "http", "MService", 100));
        // Two SAVE calls of 2000 and 4000 μs at different times, for the mean and the newest-first
        // order. LOAD has type kd, and the gateway's web call stands for the browser user.
        data.add(apiCall(SAVE, "http", A, 2000, NOW - 1000));
        data.add(apiCall(SAVE, "http", A, 4000, NOW));
        data.add(apiCall(LOAD, "kd", A, 1000, NOW));
        data.add(apiCall(RUN + ".web", "http", "gateway", 500, NOW));
        for (int duration : new int[] {1000, 3000}) {
            Map<String, Object> topology = new HashMap<>();
            topology.put("destComponent", "DB");
            topology.put("descService", ORDERS);
            Map<String, Object> tags = new HashMap<>();
            tags.put("appId", "esa-app");
            tags.put("topology", topology);
            // Two JDBC query spans on ORDERS of 1000 and 3000, tagged with appId and a DB
            // topology. They feed the component invoker queries.
            data.add(doc(new SwordSpan(), "id", RUN + duration, "traceId", RUN + "-t", "parentId", RUN + "-root",
                    "name", "query", "serviceName", "JDBC", "duration", duration, "timestamp_millis", NOW,
                    "instanceId", A1, "tags", tags));
        }
        // Login is one second older than logout. Its text is in message; logout's text is in
        // message2.
        data.add(doc(new EventData(), "firstEventType", RUN, "secondEventType", "login", "message", "esa logged in",
                "timestamp", NOW - 1000));
        data.add(doc(new EventData(), "firstEventType", RUN, "secondEventType", "logout", "message2", "bye",
                "timestamp", NOW));
        // Two records under RUN/res/a and one under RUN/other. The resource filter "res" must keep
        // only the first path.
        data.add(armor(RUN + "/res/a", 10, 10));
        data.add(armor(RUN + "/res/a", 20, 20));
        data.add(armor(RUN + "/other", 30, 30));

        // The service is started before getEsImpl is used. All records then go out in a single
        // reporter call.
        new StorageReporterService().start();
        StorageReporterRegister.getEsImpl().reporter(data);
        storage = StorageFactory.getStorage(StorageType.ELASTICSEARCH);
        // The node URL comes from the monitor.es.url system property.
        try (RestClient rest = RestClient.builder(HttpHost.create(System.getProperty("monitor.es.url"))).build()) {
            TestServers.poll(() -> count(rest), c -> c >= data.size(), 20000);
        }
    }

    @Test
    public void queryTopologyListsServicesWithDestinationsAndComponents() {
        List<Map<String, Object>> services = storage.queryTopology(FROM, TO, null);
        Map<String, Object> a = named(services, A);
        Map<String, Object> toB = named((List<Map<String, Object>>)a.get("children"), B);
        // The mean of the 2000 and 4000 μs calls.
        assertEquals(3000.0, toB.get("cost"));
        // Component calls to a micro service are left out; the others get their type as prefix.
        assertEquals(new HashSet<>(Arrays.asList(B, REDIS, "DB:" + ORDERS)), names(a.get("children")));
        assertEquals("DB", named((List<Map<String, Object>>)a.get("children"), "DB:" + ORDERS).get("type"));
        // A destination that is never a source becomes a top-level node.
        assertTrue(((List<?>)named(services, B).get("children")).isEmpty());
        // A1 is an instance, not a service, and the filtered query answers an empty list.
        assertTrue(storage.queryTopology(FROM, TO, A1).isEmpty());
    }

    @Test
    public void queryServiceInstTopologyAggregatesInstancePairs() {
        List<Map<String, Object>> pairs = storage.queryServiceInstTopology(FROM, TO, A);
        Map<String, Object> toB1 = pairs.stream().filter(p -> B1.equals(p.get("descServiceInstanceId")))
                .findFirst().get();
        assertEquals(A1, toB1.get("srcServiceInstanceId"));
        // The mean of 3000 μs, given as 3. The second pair is A1 to Redis.
        assertEquals(3, toB1.get("cost"));
        assertEquals(2L, toB1.get("count"));
        assertEquals(2, pairs.size());
    }

    @Test
    public void queryTopoBuildsNodesAndEdges() {
        JSONObject topo = storage.queryTopo(FROM, TO, null, null, "0");
        Map<String, Object> a = byId(topo.get("nodes"), A);
        // The label is made of a count, a node marker, a newline and the service name.
        assertEquals("1{#node#}\n" + A, a.get("label"));
        assertEquals(Arrays.asList(A1), a.get("instances"));
        Map<String, Object> toB = edge(topo, A, B);
        assertEquals(1, toB.get("level"));
        assertEquals(2L, toB.get("tipCalls"));
        assertEquals("3.0ms", toB.get("tipCost"));
        Map<String, Object> toRedis = edge(topo, A, REDIS);
        // Redis's 500 μs stays below a millisecond, so its cost is printed in μs, not ms.
        assertEquals(3, toRedis.get("level"));
        assertEquals("500.0μs", toRedis.get("tipCost"));
        assertEquals("redis", byId(topo.get("nodes"), REDIS).get("protocol"));
        assertTrue(topo.containsKey("activeNodes"));
        // minDuration is in milliseconds: "3" keeps calls of 3000 μs and more.
        JSONObject slow = storage.queryTopo(FROM, TO, null, null, "3");
        // Only the 4000 μs call passes; the 2000 μs call drops out.
        assertEquals(1L, edge(slow, A, B).get("tipCalls"));
        assertEquals(null, edge(slow, A, REDIS));
    }

    @Test
    public void queryTopoServiceInstancesLinksInstances() {
        JSONObject topo = storage.queryTopoServiceInstances(FROM, TO, A, B, "0");
        assertEquals("{#instance#}\n" + A1, byId(topo.get("nodes"), A1).get("label"));
        assertEquals("cloud", byId(topo.get("nodes"), B1).get("node_type"));
        Map<String, Object> edge = edge(topo, A1, B1);
        assertEquals(2L, edge.get("tipCalls"));
        assertEquals("3.0ms", edge.get("tipCost"));
        // Only the A1 → B1 pair lies between A and B, so only one edge is drawn.
        assertEquals(1, ((Collection<?>)topo.get("edges")).size());
    }

    @Test
    public void queryInvokeDetailSortsAndFilters() {
        // The arguments after the instances are sort field, size, minimum duration and order.
        assertEquals(Arrays.asList(4000, 2000), durations(
                storage.queryInvokeDetail(FROM, TO, A1, B1, "durationMicros", 10, 0, "desc")));
        assertEquals(Arrays.asList(2000), durations(
                storage.queryInvokeDetail(FROM, TO, A1, B1, "durationMicros", 1, 0, "asc")));
        // Here the minimum is compared in microseconds: 3000 keeps only the 4000 call.
        assertEquals(Arrays.asList(4000), durations(
                storage.queryInvokeDetail(FROM, TO, A1, B1, "durationMicros", 10, 3000, "asc")));
    }

    @Test
    public void apiCallStatsByExactNamesSubstringAndType() {
        // "@@" separates exact names. The time is the mean in ms: (2000 + 4000) / 2 μs = 3.0.
        Map<String, Map<String, Object>> stats = storage.apiCallStats(FROM, TO, SAVE + "@@" + LOAD, null);
        assertEquals(new HashSet<>(Arrays.asList(SAVE, LOAD)), stats.keySet());
        assertEquals(2L, stats.get(SAVE).get("count"));
        assertEquals(3.0, stats.get(SAVE).get("time"));
        assertEquals("esa-app", stats.get(SAVE).get("appId"));
        assertEquals("http", stats.get(SAVE).get("type"));
        assertEquals(new HashSet<>(Arrays.asList(SAVE)),
                storage.apiCallStats(FROM, TO, RUN + ".Order.s", null).keySet());
        // The type filter keeps LOAD, the only kd call under RUN.
        assertEquals(new HashSet<>(Arrays.asList(LOAD)), storage.apiCallStats(FROM, TO, RUN, "kd").keySet());
    }

    @Test
    public void apiCallDetailListsNewestFirst() {
        List<Map<String, Object>> calls = storage.apiCallDetail(FROM, TO, SAVE);
        // The 4000 μs call is at NOW and the 2000 μs call is at NOW - 1000.
        assertEquals(Arrays.asList(4000, 2000),
                calls.stream().map(c -> c.get("durationMicros")).collect(Collectors.toList()));
    }

    @Test
    public void queryApiInvokerAggregatesOrListsCalls() {
        List<Map<String, Object>> apis = (List<Map<String, Object>>)storage.queryApiInvoker(FROM, TO, A, B1, null)
                .get("data");
        Map<String, Object> save = apis.stream().filter(m -> SAVE.equals(m.get("apiName"))).findFirst().get();
        assertEquals(2L, save.get("count"));
        // Unlike apiCallStats, the time here stays in microseconds: 3000.0.
        assertEquals(3000.0, save.get("time"));
        assertEquals(2, apis.size());
        // With an API name, the two calls are listed one by one instead of aggregated.
        assertEquals(2, ((List<?>)storage.queryApiInvoker(FROM, TO, A, B1, SAVE).get("data")).size());
        // A browser user node stands for the gateway's calls.
        List<Map<String, Object>> user = (List<Map<String, Object>>)storage.queryApiInvoker(FROM, TO, "User-web",
                B1, null).get("data");
        assertEquals(Arrays.asList(RUN + ".web"), user.stream().map(m -> m.get("apiName")).collect(Collectors.toList()));
    }

    @Test
    public void queryComponentTopoLinksInstancesToComponents() {
        JSONObject topo = storage.queryComponentTopo(FROM, TO, A, null, "DB");
        assertEquals("DB", byId(topo.get("nodes"), ORDERS).get("node_type"));
        assertEquals("{#instance#}\n" + A1, byId(topo.get("nodes"), A1).get("label"));
        Map<String, Object> edge = edge(topo, A1, ORDERS);
        assertEquals(2L, edge.get("tipCalls"));
        // The mean of the 1000 and 3000 μs DB calls. B's MService call is not of type DB and draws
        // no edge.
        assertEquals("2.0ms", edge.get("tipCost"));
        assertEquals(1, ((Collection<?>)topo.get("edges")).size());
    }

    @Test
    public void queryComponentInvokerAggregatesOrListsSpans() {
        List<Map<String, Object>> apis = (List<Map<String, Object>>)storage.queryComponentInvoker(FROM, TO, A1,
                ORDERS, "DB", null).get("data");
        assertEquals(1, apis.size());
        // The API name is made from the span's serviceName, a hash, and its name.
        assertEquals("JDBC#query", apis.get(0).get("apiName"));
        assertEquals(2L, apis.get(0).get("count"));
        assertEquals(2000.0, apis.get(0).get("time"));
        List<Map<String, Object>> calls = (List<Map<String, Object>>)storage.queryComponentInvoker(FROM, TO, A1,
                ORDERS, "DB", "JDBC#query").get("data");
        assertEquals(2, calls.size());
        // cloud is taken from the span's appId tag.
        assertEquals("esa-app", calls.get(0).get("cloud"));
        assertEquals(RUN + "-t", calls.get(0).get("traceId"));
    }

    @Test
    public void eventDataFiltersAndListsNewestFirst() {
        Map<String, String> params = new HashMap<>();
        params.put("firstEventType", RUN);
        // Without a size no event is returned.
        assertTrue(storage.eventData(FROM, TO, params).isEmpty());
        params.put("size", "10");
        // logout is at NOW and login is a second older.
        assertEquals(Arrays.asList("logout", "login"), storage.eventData(FROM, TO, params).stream()
                .map(e -> e.get("secondEventType")).collect(Collectors.toList()));
        // The keyword is looked for in message and in message2.
        params.put("keyword", "logged");
        assertEquals("login", storage.eventData(FROM, TO, params).get(0).get("secondEventType"));
        params.put("keyword", "bye");
        assertEquals("logout", storage.eventData(FROM, TO, params).get(0).get("secondEventType"));
        // "bye" is only in logout's message2, so exactly one event comes back.
        assertEquals(1, storage.eventData(FROM, TO, params).size());
    }

    @Test
    public void queryArmorLinkDataGivesPerSecondRates() {
        Map<String, Object> query = new HashMap<>();
        query.put("startDate", FROM);
        query.put("endDate", TO);
        query.put("appName", A);
        query.put("resource", "res");
        Map<String, Map<String, Object>> links = storage.queryArmorLinkData(query);
        assertEquals(new HashSet<>(Arrays.asList(RUN + "/res/a")), links.keySet());
        Map<String, Object> link = links.get(RUN + "/res/a");
        assertEquals(2L, link.get("count"));
        // The mean of 10 and 20; maxAverageRt is the larger one.
        assertEquals(15L, link.get("averageRt"));
        assertEquals(20L, link.get("maxAverageRt"));
        // Sums over the 60-second window: passQps 1200 / 60, blockQps 120 / 60.
        assertEquals(20L, link.get("passQps"));
        assertEquals(2L, link.get("blockQps"));
        // totalQps is 10, the plain sum of the two records' 5s, with no division by 60.
        assertEquals(10L, link.get("totalQps"));
        // 30 threads over 60 seconds is below one and is shown as 1.
        assertEquals(1, link.get("threadNum"));
        assertEquals(20, link.get("maxThreadNum"));
    }

    /**
     * The fields are alternating key and value pairs. The esaRun tag added here is what count
     * searches for.
     */
    private static <T extends Map<String, Object>> T doc(T doc, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            doc.put((String)fields[i], fields[i + 1]);
        }
        doc.put("esaRun", RUN);
        return doc;
    }

    private static TopologyData component(String desc, String protocol, String destComponent, int micros) {
        return doc(new TopologyData(), "srcService", A, "descService", desc, "srcServiceInstanceId", A1,
                "protocol", protocol, "destComponent", destComponent, "durationMicros", micros, "timestamp", NOW);
    }

    /**
     * Every call targets B1. collectionTime holds the call's time.
     */
    private static APICallData apiCall(String signature, String type, String appName, int micros, long time) {
        return doc(new APICallData(), "signature", signature, "appId", "esa-app", "type", type, "appName", appName,
                "destInstance", B1, "durationMicros", micros, "collectionTime", time);
    }

    /**
     * Each record has passQps 600, blockQps 60 and totalQps 5. Only averageRt and threadNum
     * differ.
     */
    private static NodeVo armor(String resource, int averageRt, int threadNum) {
        return doc(new NodeVo(), "resource", resource, "appName", A, "averageRt", averageRt, "blockQps", 60,
                "exceptionQps", 0, "passQps", 600, "totalQps", 5, "threadNum", threadNum, "successQps", 600,
                "timestamp", NOW);
    }

    private static long count(RestClient rest) {
        try {
            // The refresh makes just-written documents visible to _count.
            rest.performRequest(new Request("POST", "/_refresh"));
            Request request = new Request("GET", "/_count");
            request.addParameter("q", "esaRun:" + RUN);
            return JSONObject.parseObject(EntityUtils.toString(rest.performRequest(request).getEntity()))
                    .getLongValue("count");
        } catch (Exception e) {
            // Any failure counts as -1, so the poll keeps waiting instead of failing.
            return -1;
        }
    }

    private static Map<String, Object> named(List<Map<String, Object>> nodes, String name) {
        // get() throws when no node has the name, so a missing node fails the test.
        return nodes.stream().filter(n -> name.equals(n.get("name"))).findFirst().get();
    }

    private static HashSet<Object> names(Object nodes) {
        return ((List<Map<String, Object>>)nodes).stream().map(n -> n.get("name"))
                .collect(Collectors.toCollection(HashSet::new));
    }

    private static Map<String, Object> byId(Object nodes, String id) {
        return ((Collection<Map<String, Object>>)nodes).stream().filter(n -> id.equals(n.get("id"))).findFirst()
                .get();
    }

    private static Map<String, Object> edge(JSONObject topo, String source, String target) {
        return ((Collection<Map<String, Object>>)topo.get("edges")).stream()
                .filter(e -> source.equals(e.get("source")) && target.equals(e.get("target"))).findFirst()
                .orElse(null);
    }

    private static List<Object> durations(JSONObject detail) {
        return ((List<Map<String, Object>>)detail.get("data")).stream().map(m -> m.get("durationMicros"))
                .collect(Collectors.toList());
    }
}
