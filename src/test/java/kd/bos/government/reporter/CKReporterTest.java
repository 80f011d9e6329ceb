/*
 * Checks that CKReporter sends each monitoring data type to the Kafka topic named by the cluster
 * name plus that type's suffix, that the first report creates those topics with two partitions
 * each, and that metrics and node-health records are reshaped before they are sent. The cluster
 * name gets a random suffix, so the topics belong to this run alone. Each test reports pojos
 * carrying known ids, then reads the topics from their start with a consumer and matches the
 * records back by id.
 */
package kd.bos.government.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import kd.bos.armor.transport.command.vo.NodeVo;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.eventdata.EventData;
import kd.bos.government.TestServers;
import kd.bos.metric.reporter.elasticsearch.MetricsPoJo;
import kd.bos.mservice.monitor.report.pojo.NodeHealthPojo;
import kd.bos.mservice.monitor.report.pojo.UnhealthAssistDiagnosePojo;
import kd.bos.resource.balancer.monitor.metric.ThreadPoolMetricPojo;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.trace.reporter.topology.TopologyData;
import kd.bos.trace.reporter.topology.TopologyServiceData;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.jupiter.api.Test;

public class CKReporterTest {
    /**
     * The eight-character random suffix keeps this run's topics apart from those of earlier runs
     * on the same broker.
     */
    private static final String CLUSTER = "kt-" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * Each data type and the topic suffix it goes to.
     */
    private static final Map<Class<?>, String> TOPICS = new LinkedHashMap<>();

    static {
        // Set in the static initializer so the cluster name is in place before any test builds a
        // reporter; the expected topic names are built from the same value.
        System.setProperty("clusterName", CLUSTER);
        // A LinkedHashMap keeps insertion order, so index i of pojos, topics and ids always refers
        // to the same type, and SwordSpan is the type that gets sent on its own.
        TOPICS.put(SwordSpan.class, "_apm_span");
        TOPICS.put(EventData.class, "_apm_eventdata");
        TOPICS.put(APICallData.class, "_apm_apicalldata");
        TOPICS.put(TopologyData.class, "_apm_servicerelation");
        TOPICS.put(TopologyServiceData.class, "_apm_serviceinstancerelation");
        TOPICS.put(NodeVo.class, "_apm_armorlinkdata");
        TOPICS.put(ThreadPoolMetricPojo.class, "_apm_multitenant");
        TOPICS.put(UnhealthAssistDiagnosePojo.class, "_apm_assistdiagnose");
        TOPICS.put(NodeHealthPojo.class, "_apm_nodehealth");
        TOPICS.put(MetricsPoJo.class, "_apm_metrics");
    }

    @Test
    public void eachTypeReachesItsTopicAndTheFirstReportCreatesTheTopics() throws Exception {
        String id = UUID.randomUUID().toString();
        List<GovernPoJo> pojos = new ArrayList<>();
        List<String> topics = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (Map.Entry<Class<?>, String> type : TOPICS.entrySet()) {
            // newInstance needs a public no-argument constructor, and the cast fails with
            // ClassCastException for a type that is not a GovernPoJo.
            GovernPoJo pojo = (GovernPoJo) type.getKey().newInstance();
            // The shared UUID plus the simple class name, for example "<uuid>SwordSpan", tells
            // apart all ten records and ties each one to its type.
            String pojoId = id + type.getKey().getSimpleName();
            // The test expects data2map to hand back the pojo's own map, so the id put here is the
            // one that gets sent.
            pojo.data2map().put("id", pojoId);
            ids.add(pojoId);
            pojos.add(pojo);
            topics.add(CLUSTER + type.getValue());
        }
        CKReporter reporter = new CKReporter();
        // the first single-object report creates the ten topics before anything is sent to them
        reporter.reporter(pojos.get(0));
        // The other nine types go through the collection overload after the topics already exist.
        reporter.reporter(pojos.subList(1, pojos.size()));

        Properties properties = new Properties();
        properties.put("bootstrap.servers", "127.0.0.1:9092");
        try (AdminClient admin = AdminClient.create(properties)) {
            // allTopicNames().get() blocks until every listed topic has been described and fails
            // if any of them is missing; each one must report exactly two partitions.
            for (TopicDescription topic : admin.describeTopics(topics).allTopicNames().get().values()) {
                assertEquals(2, topic.partitions().size(), topic.name());
            }
        }
        Map<String, ConsumerRecord<String, String>> got = read(topics, ids);
        for (int i = 0; i < ids.size(); i++) {
            // Index i lines up each id with its expected topic, because all three lists were
            // filled in the same loop.
            assertEquals(topics.get(i), got.get(ids.get(i)).topic());
        }
    }

    @Test
    public void metricsAndNodeHealthAreReshaped() {
        MetricsPoJo metrics = new MetricsPoJo();
        metrics.put("id", "m1");
        // Three kinds of input: a plain timestamp, a dotted and hyphenated metric name, and a
        // plain key.
        metrics.put("timestamp", 1700000000000L);
        metrics.put("kd.metrics.jvm.gc.PS-MarkSweep.count", 7);
        metrics.put("threads", 42);
        NodeHealthPojo health = new NodeHealthPojo();
        health.put("id", "h1");
        health.put("indicator.level.cpu", 2);
        health.put("indicator.desc.cpu", "busy");
        CKReporter reporter = new CKReporter();
        reporter.reporter(metrics);
        reporter.reporter(health);

        Map<String, ConsumerRecord<String, String>> got = read(Arrays.asList(CLUSTER + "_apm_metrics", CLUSTER + "_apm_nodehealth"),
                Arrays.asList("m1", "h1"));
        JSONObject sent = JSON.parseObject(got.get("m1").value());
        assertEquals(1700000000000L, sent.getLongValue("timestamp"));
        // Dots and the hyphen become underscores, so "kd.metrics.jvm.gc.PS-MarkSweep.count" is
        // sent as "kd_metrics_jvm_gc_PS_MarkSweep_count" and keeps the number 7, while "threads"
        // moves under data as the string "42".
        assertEquals(7, sent.getIntValue("kd_metrics_jvm_gc_PS_MarkSweep_count"));
        assertEquals("42", sent.getJSONObject("data").get("threads"));
        assertFalse(sent.containsKey("threads"));
        sent = JSON.parseObject(got.get("h1").value());
        // indicator.level.* keys are grouped into an indicator_level object and indicator.desc.*
        // keys into indicator_desc, with their full names and string values, and neither is left
        // at the top level.
        assertEquals("2", sent.getJSONObject("indicator_level").get("indicator.level.cpu"));
        assertEquals("busy", sent.getJSONObject("indicator_desc").get("indicator.desc.cpu"));
        assertFalse(sent.containsKey("indicator.level.cpu"));
    }

    /**
     * The records of topics by the id they carry (at the top or under data), read from the start
     * until every one of ids has come.
     */
    private static Map<String, ConsumerRecord<String, String>> read(Collection<String> topics, List<String> ids) {
        Map<String, ConsumerRecord<String, String>> got = new HashMap<>();
        long deadline = System.currentTimeMillis() + 20000;
        try (KafkaConsumer<String, String> consumer = TestServers.consumer()) {
            consumer.subscribe(topics);
            // Polls until every id has come or 20 s have passed; a record that repeats an id
            // replaces the earlier one.
            while (!got.keySet().containsAll(ids) && System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
                    JSONObject json = JSON.parseObject(record.value());
                    // Reads the id at the top level first and falls back to data.id; a record with
                    // neither throws a NullPointerException from getJSONObject.
                    String id = json.containsKey("id") ? json.getString("id") : json.getJSONObject("data").getString("id");
                    got.put(id, record);
                }
            }
        }
        // The assertion comes after the loop, so a timeout lists both the expected ids and the ids
        // actually seen.
        assertTrue(got.keySet().containsAll(ids), "missing: " + ids + " in " + got.keySet());
        return got;
    }
}
