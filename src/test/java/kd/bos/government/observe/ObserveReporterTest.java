/*
 * Sends records and metrics through ObserveReporter and reads them back from the Kafka topics
 * CLUSTER-bizlog and CLUSTER-bizmetrics. The static block sets the cluster name, the switches and
 * the TH and VT thresholds before any test runs. Each test binds a request context with a tenant
 * and sends items whose fnumber is a unique name. read then waits up to 20 seconds for the wanted
 * names. Items meant to be dropped are checked only as absent from what has arrived by the time
 * the wanted ones are in.
 */
package kd.bos.government.observe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.context.RequestContext;
import kd.bos.government.TestServers;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ObserveReporterTest {
    /**
     * read always starts at the beginning of a topic, so a random cluster keeps records of earlier
     * runs out of the results.
     */
    private static final String CLUSTER = "kt-" + UUID.randomUUID().toString().substring(0, 8);
    private static final String BIZLOG = CLUSTER + "-bizlog";

    static {
        System.setProperty("clusterName", CLUSTER);
        System.setProperty("bizMetrics.enable", "true");
        // This switch is off for tenant off, whose record must be dropped in
        // switchRateLimitAndMissingContextDropRecords.
        System.setProperty("off_bizMetrics.enable", "false");
        // TH is the cost threshold applied to TH_B_C, and VT the value threshold of 100 applied to
        // the VT_ metrics below.
        System.setProperty("observe.threshold.cost.TH", "60000");
        System.setProperty("observe.threshold.value.VT", "100");
    }

    @BeforeEach
    public void bindContext() {
        tenant("t1");
    }

    @Test
    public void recordAndStartRecordReachTheBizlog() {
        // The last two arguments arrive as dataCount 5 and cost 30, and the label map arrives as
        // the labels object.
        ObserveReporter.record("app1", "form1", "R1", null, Collections.singletonMap("k", "v"), 5, 30);
        // Closing the record sends it, carrying the data count set inside the block.
        try (ObserveRecord record = ObserveReporter.startRecord("app1", "form1", "R2", null, null)) {
            record.setDataCount(3);
        }

        Map<String, JSONObject> got = read(BIZLOG, "R1", "R2");
        JSONObject sent = got.get("R1");
        assertEquals(Arrays.asList("t1", "app1", "form1", CLUSTER, "v"), Arrays.asList(sent.getString("tenantId"),
                sent.getString("app"), sent.getString("form"), sent.getString("clusterName"), sent.getJSONObject("labels").getString("k")));
        assertEquals(Arrays.asList(5L, 30L), Arrays.asList(sent.getLong("dataCount"), sent.getLong("cost")));
        assertEquals(3L, got.get("R2").getLongValue("dataCount"));
    }

    @Test
    public void metricsReachBizmetricsAndBizlogWhenTheValueThresholdIsReached() {
        // M1 has no threshold; M2's 5 is below its threshold of 10 and M3's 15 above it. M1 and M3
        // must reach both topics and M2 neither.
        ObserveReporter.metrics("M1", null, null, 2.5);
        ObserveReporter.metrics("M2", null, null, 5, 10);
        ObserveReporter.metrics("M3", null, null, 15, 10);

        Map<String, JSONObject> got = read(CLUSTER + "-bizmetrics", "M1", "M3");
        assertEquals(2.5, got.get("M1").getDoubleValue("value"));
        assertFalse(got.containsKey("M2"));
        assertFalse(read(BIZLOG, "M1", "M3").containsKey("M2"));
    }

    @Test
    public void thresholdsBySetterOrPropertyDecideWhatIsSent() {
        try (ObserveRecord record = ObserveReporter.startRecord("a", "f", "C1", null, null)) {
            // The record closes within milliseconds, so C1 stays under 60000 and is not sent,
            // while C2 with threshold 0 is sent. C3 is sent because its count of 5 reaches the
            // data count threshold.
            record.setCostThreshold(60000);
        }
        try (ObserveRecord record = ObserveReporter.startRecord("a", "f", "C2", null, null)) {
            record.setCostThreshold(0);
        }
        try (ObserveRecord record = ObserveReporter.startRecord("a", "f", "C3", null, null)) {
            record.setCostThreshold(60000);
            record.setDataCountThreshold(5);
            record.setDataCount(5);
        }
        // observe.threshold.cost.TH applies to TH_B_C and wins over the setter
        try (ObserveRecord record = ObserveReporter.startRecord("a", "f", "TH_B_C", null, null)) {
            record.setCostThreshold(0);
        }
        // With NaN as the threshold, the VT property of 100 decides: 50 is dropped and 150 is
        // sent.
        ObserveReporter.metrics("VT_X", null, null, 50, Double.NaN);
        ObserveReporter.metrics("VT_Y", null, null, 150, Double.NaN);

        // The absence checks mean something only once C2, C3 and VT_Y, all sent later, are in.
        Map<String, JSONObject> got = read(BIZLOG, "C2", "C3", "VT_Y");
        assertFalse(got.containsKey("C1"));
        assertFalse(got.containsKey("TH_B_C"));
        assertFalse(got.containsKey("VT_X"));
    }

    @Test
    public void switchRateLimitAndMissingContextDropRecords() {
        // OFF is dropped by the tenant switch and NOCTX because no context is bound. Under a limit
        // of 2, RL0 and RL1 pass while RL2 and RL3 are dropped, yet T2 from another tenant still
        // passes.
        tenant("off");
        ObserveReporter.record("a", "f", "OFF", null, null, 1, 1);
        RequestContext.set(null);
        ObserveReporter.record("a", "f", "NOCTX", null, null, 1, 1);
        System.setProperty("bizMetrics.rateLimit", "2");
        try {
            tenant("rl");
            for (int i = 0; i < 4; i++) {
                ObserveReporter.record("a", "f", "RL" + i, null, null, 1, 1);
            }
            tenant("t2");
            ObserveReporter.record("a", "f", "T2", null, null, 1, 1);
        } finally {
            // Cleared in finally so that the limit cannot drop records of later tests.
            System.clearProperty("bizMetrics.rateLimit");
        }

        Map<String, JSONObject> got = read(BIZLOG, "RL0", "RL1", "T2");
        for (String dropped : Arrays.asList("OFF", "NOCTX", "RL2", "RL3")) {
            assertFalse(got.containsKey(dropped), dropped);
        }
    }

    @Test
    public void labelsArriveCut() {
        Map<String, String> labels = new LinkedHashMap<>();
        // Of 25 labels only 20 arrive; the 60-character key is cut to 50 characters and the
        // 1100-character value to 1024.
        labels.put(StringUtils.repeat("k", 60), StringUtils.repeat("v", 1100));
        for (int i = 0; i < 24; i++) {
            labels.put("l" + i, "x");
        }
        ObserveReporter.record("a", "f", "LB", null, labels, 1, 1);

        JSONObject sent = read(BIZLOG, "LB").get("LB").getJSONObject("labels");
        assertEquals(20, sent.size());
        assertEquals(StringUtils.repeat("v", 1024), sent.getString(StringUtils.repeat("k", 50)));
    }

    @Test
    public void recordsOfConcurrentThreadsAllReachTheBizlog() throws InterruptedException {
        // Four threads of 500 records each, 2000 in all, each under its own tenant. The list is
        // copy-on-write because all four threads add to it at once.
        List<String> numbers = new CopyOnWriteArrayList<>();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            String thread = "CC" + t + "_";
            threads[t] = new Thread(() -> {
                tenant(thread);
                for (int i = 0; i < 500; i++) {
                    numbers.add(thread + i);
                    ObserveReporter.record("a", "f", thread + i, null, null, 1, 1);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        read(BIZLOG, numbers.toArray(new String[0]));
    }

    /**
     * Each thread calls this for itself in the concurrency test, and a record sent afterwards
     * carries this tenant.
     */
    private static void tenant(String tenantId) {
        RequestContext.create(true).setTenantId(tenantId);
    }

    /**
     * The JSON records of topic by number, read from the start until every one of numbers has come.
     */
    private static Map<String, JSONObject> read(String topic, String... numbers) {
        List<String> wanted = Arrays.asList(numbers);
        Map<String, JSONObject> got = new HashMap<>();
        long deadline = System.currentTimeMillis() + 20000;
        // TestServers.consumer joins a new group and starts at the earliest offset, so each call
        // sees the whole topic again.
        try (KafkaConsumer<String, String> consumer = TestServers.consumer()) {
            consumer.subscribe(Collections.singleton(topic));
            while (!got.keySet().containsAll(wanted) && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
                    JSONObject json = JSON.parseObject(record.value());
                    // Records are keyed by fnumber, so a later record with the same name replaces
                    // an earlier one.
                    got.put(json.getString("fnumber"), json);
                }
            }
        }
        // On timeout the message lists both the wanted names and those that did arrive.
        assertTrue(got.keySet().containsAll(wanted), "missing: " + wanted + " in " + got.keySet());
        return got;
    }
}
