/*
 * Checks that governance data reaches Elasticsearch through three paths: the registered reporter
 * (a list or a single object), the storage's synchronous execute and its asyncExecute. setUp
 * starts the reporter service, then looks up the reporter and storage that every test shares. Each
 * document carries an esaRun field holding this run's marker, and count() filters on it so other
 * data in the same indices is ignored. Asynchronous paths are awaited with TestServers.poll, but
 * the synchronous one is checked right after an explicit index refresh.
 */
package kd.bos.government.storage.impl.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.armor.transport.command.vo.NodeVo;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.StorageType;
import kd.bos.govern.eventdata.EventData;
import kd.bos.government.Constant;
import kd.bos.government.StorageReporterService;
import kd.bos.government.TestServers;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.government.storage.StorageRequest;
import kd.bos.metric.reporter.elasticsearch.MetricsPoJo;
import kd.bos.mservice.monitor.report.pojo.NodeHealthPojo;
import kd.bos.mservice.monitor.report.pojo.UnhealthAssistDiagnosePojo;
import kd.bos.resource.balancer.monitor.metric.ThreadPoolMetricPojo;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.trace.reporter.topology.TopologyData;
import kd.bos.trace.reporter.topology.TopologyServiceData;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Data handed to the registered ESReporter, or to the storage's execute / asyncExecute, lands in
 * today's index of its type on the local node.
 */
public class EsReportingTest {

    /**
     * Unique per run, so documents left by earlier runs never match the esaRun filter.
     */
    private static final String RUN = "esa" + System.currentTimeMillis();

    /**
     * Computed once at class load in the same yyyy-MM-dd form the daily index names end with, e.g.
     * prefix + "2024-01-31" style suffixes.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    private static RestClient rest;

    private static StorageReporter reporter;

    private static Storage storage;

    @BeforeAll
    public static void setUp() {
        rest = RestClient.builder(HttpHost.create(System.getProperty("monitor.es.url"))).build();
        // The service is started before the registry and factory lookups below, so those lookups
        // run after start().
        new StorageReporterService().start();
        reporter = StorageReporterRegister.getEsImpl();
        storage = StorageFactory.getStorage(StorageType.ELASTICSEARCH);
    }

    @AfterAll
    public static void tearDown() throws Exception {
        rest.close();
    }

    @Test
    public void reporterListWritesEachTypeToTodaysIndexOfItsType() throws Exception {
        // Maps each expected index prefix to an object of the type that should land there;
        // LinkedHashMap keeps the per-prefix assertions in insertion order.
        Map<String, GovernPoJo> byPrefix = new LinkedHashMap<>();
        byPrefix.put(Constant.TOPOLOGY_SERVICE_PRE, new TopologyServiceData());
        byPrefix.put(Constant.TOPOLOGY_PRE, new TopologyData());
        byPrefix.put(Constant.API_CALL_DATA, apiCall(RUN + ".list", 1000));
        byPrefix.put(Constant.ARMOR_LINK_DATA, new NodeVo());
        byPrefix.put(Constant.SWORD_SPAN_DATA, new SwordSpan());
        byPrefix.put(Constant.METRIC_INDEX_PRE, new MetricsPoJo());
        byPrefix.put(Constant.MULTI_TENANT_INDEX_PRE, new ThreadPoolMetricPojo());
        byPrefix.put(Constant.EVENT_DATA_INDEX_PRE, new EventData());
        byPrefix.put("apm_nodehealth_", new NodeHealthPojo());
        byPrefix.put("apm_assistdiagnose_", new UnhealthAssistDiagnosePojo());
        List<GovernPoJo> objects = new ArrayList<>();
        // The cast assumes each of these objects is also a Map, which lets the run marker be
        // stored as a document field.
        for (GovernPoJo object : byPrefix.values()) {
            ((Map<String, Object>)object).put("esaRun", RUN);
            objects.add(object);
        }
        // A type the reporter does not know produces nothing.
        objects.add(() -> Collections.singletonMap("esaRun", RUN));
        reporter.reporter(objects);
        // Waits up to 20000 ms for at least one document per known type across all indices; a
        // failed count returns -1 and keeps the poll going.
        TestServers.poll(() -> count("*", RUN), c -> c >= byPrefix.size(), 20000);
        for (String prefix : byPrefix.keySet()) {
            // The prefix doubles as the failure message, naming the type whose index is off.
            assertEquals(1, count(prefix + TODAY, RUN), prefix);
        }
        // With ten known types the total must be exactly 10, which shows the unknown lambda type
        // wrote nothing anywhere.
        assertEquals(byPrefix.size(), count("*", RUN));
    }

    @Test
    public void reporterOneWritesEachObject() {
        String signature = RUN + ".one";
        // The two calls share a signature, so details() must find both, distinguished only by
        // duration.
        reporter.reporter(apiCall(signature, 1000));
        reporter.reporter(apiCall(signature, 2000));
        assertEquals(2, TestServers.poll(() -> details(signature), l -> l.size() == 2, 20000).size());
    }

    @Test
    public void executeWritesBeforeItReturns() throws Exception {
        String signature = RUN + ".sync";
        // No poll follows, so both documents must be written by the time execute returns.
        storage.execute(Arrays.asList(request(apiCall(signature, 1000)), request(apiCall(signature, 2000))));
        // A refresh makes the just-indexed documents searchable; without it the count could miss
        // writes that did happen.
        rest.performRequest(new Request("POST", "/" + Constant.API_CALL_DATA + TODAY + "/_refresh"));
        assertEquals(2, details(signature).size());
    }

    @Test
    public void asyncExecuteWritesAfterTheFlush() {
        String signature = RUN + ".async";
        storage.asyncExecute(Arrays.asList(request(apiCall(signature, 1000)), request(apiCall(signature, 2000))));
        // asyncExecute may return before writing, hence the poll for both rows.
        assertEquals(2, TestServers.poll(() -> details(signature), l -> l.size() == 2, 20000).size());
    }

    @Test
    public void spanIndexFollowsTheTraceIndexProperty() throws Exception {
        String prefix = RUN + "_span_";
        // Set before reporting so the span lands under this prefix; the finally block clears it
        // and drops the index so later tests see the default.
        System.setProperty("trace.sword.es.index", prefix);
        try {
            SwordSpan span = new SwordSpan();
            // The "s" suffix keeps this span out of counts on the plain run marker.
            span.put("esaRun", RUN + "s");
            reporter.reporter(span);
            assertEquals(1, TestServers.poll(() -> count(prefix + TODAY, RUN + "s"), c -> c == 1, 20000));
        } finally {
            System.clearProperty("trace.sword.es.index");
            rest.performRequest(new Request("DELETE", "/" + prefix + TODAY));
        }
    }

    private static APICallData apiCall(String signature, int durationMicros) {
        APICallData call = new APICallData();
        call.put("signature", signature);
        call.put("durationMicros", durationMicros);
        // The current time puts the call inside the ±60 s window that details() queries.
        call.put("collectionTime", System.currentTimeMillis());
        return call;
    }

    private static List<Map<String, Object>> details(String signature) {
        long now = System.currentTimeMillis();
        // Example: with now = 1,000,000 the window runs from 940,000 to 1,060,000 ms.
        return storage.apiCallDetail(new Date(now - 60000), new Date(now + 60000), signature);
    }

    private static StorageRequest request(APICallData data) {
        // Targets today's API-call index, the same one the reporter paths write to.
        Req req = new Req(Constant.API_CALL_DATA + TODAY);
        req.source(data, XContentType.JSON);
        return req;
    }

    private static long count(String index, String run) {
        try {
            // Refresh first so documents written moments ago are counted.
            rest.performRequest(new Request("POST", "/" + index + "/_refresh"));
            Request request = new Request("GET", "/" + index + "/_count");
            // A Lucene query-string match on the esaRun field.
            request.addParameter("q", "esaRun:" + run);
            return JSONObject.parseObject(EntityUtils.toString(rest.performRequest(request).getEntity()))
                    .getLongValue("count");
        } catch (Exception e) {
            // Any failure, such as a missing index, yields -1, which every predicate and assertion
            // here rejects.
            return -1;
        }
    }

    /**
     * Lets a plain IndexRequest with document type "doc" be passed where the storage expects a
     * StorageRequest.
     */
    private static class Req extends IndexRequest implements StorageRequest {

        Req(String index) {
            super(index, "doc");
        }
    }
}
