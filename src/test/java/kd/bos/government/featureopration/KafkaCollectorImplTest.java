package kd.bos.government.featureopration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.government.util.KafkaConfigUtil;
import kd.bos.kafka.KafkaInfo;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;

public class KafkaCollectorImplTest {

    static {
        // The collector's 500 ms default may end before the broker has a new topic's leader.
        System.setProperty("feature.operation.data.collect.kafka.maxblockms", "10000");
    }

    @Test
    public void scriptDataReachesTheScriptTopicUnlessEmptyOrTooLong() {
        String script = "{\"script\":\"" + UUID.randomUUID() + "\"}";
        try (KafkaConsumer<String, String> consumer = fromEnd("bos_script")) {
            KafkaCollectorImpl collector = new KafkaCollectorImpl();
            collector._reportScriptData("");
            collector._reportScriptData(script + StringUtils.repeat(" ", 5001 - script.length()));
            collector._reportScriptData(script);

            assertEquals(Collections.singletonList(script), poll(consumer, script, 20000));
        }
    }

    @Test
    public void recordStopsAtTheRefusedLicenceLookup() {
        try (KafkaConsumer<String, String> consumer = fromEnd("feature_operation")) {
            RequestContext.create(true).setTenantId("kt");
            FeatureOperationData data = new FeatureOperationData();
            data.setEventCode("kt-" + UUID.randomUUID());
            data.setInstanceNumber("kt-instance");
            new KafkaCollectorImpl().record(data);

            assertEquals(Collections.emptyList(), poll(consumer, null, 2000));
        }
    }

    @Test
    public void aChangedSettingClosesTheProducerItReplaces() {
        new KafkaCollectorImpl();
        long before = producerThreads();
        ConfigurationUtil.setProperty("feature.operation.data.collect.kafka.url", System.getProperty("feature.operation.data.collect.kafka.url"));
        assertEquals(before, producerThreads());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theTimerKeepsAReportedEventForTheDefaultHourOfThrottling() throws Exception {
        Field times = KafkaCollectorImpl.class.getDeclaredField("eventReportTimeMap");
        times.setAccessible(true);
        Map<String, Long> reported = (Map<String, Long>) times.get(null);
        reported.put("kt-event_kt", System.currentTimeMillis() - 120000);
        Method clean = KafkaCollectorImpl.class.getDeclaredMethod("cleanExpiredEvents");
        clean.setAccessible(true);
        clean.invoke(null);
        assertTrue(reported.containsKey("kt-event_kt"));
    }

    private static long producerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("kafka-producer-network-thread")).count();
    }

    @Test
    public void toJsonEscapesQuotesBackslashesAndControlCharacters() {
        FeatureOperationData data = new FeatureOperationData();
        data.setEventCode("a\"b\\c");
        data.setDescription("x\ny\u0001");
        assertEquals("{\"eventCode\":\"a\\\"b\\\\c\",\"zonedDateTime\":\"\",\"description\":\"x\\ny\\u0001\",\"instanceNumber\":\"\"}",
                KafkaCollectorImpl.toJson(data));
    }

    @Test
    public void putAuthConfigSetsTheKeysOfEachProtocol() {
        List<String> sasl = Arrays.asList("security.protocol", "sasl.mechanism", "sasl.jaas.config");
        List<String> ssl = Arrays.asList("ssl.truststore.location", "ssl.truststore.password");
        assertEquals(new HashSet<>(sasl), authKeys("SASL_PLAINTEXT"));
        Set<Object> keys = new HashSet<>(ssl);
        keys.add("security.protocol");
        assertEquals(keys, authKeys("SSL"));
        keys.addAll(sasl);
        assertEquals(keys, authKeys("SASL_SSL"));
        assertEquals(Collections.singleton("security.protocol"), authKeys("PLAINTEXT"));
        assertEquals(Collections.emptySet(), authKeys(null));
    }

    private static Set<Object> authKeys(String protocol) {
        KafkaInfo info = new KafkaInfo();
        info.setSecurityProtocol(protocol);
        info.setSaslMechanism("PLAIN");
        info.setSaslJaasConfig("jaas");
        info.setSslTruststoreLocation("/tmp/kt.jks");
        info.setSslTruststorePassword("pw");
        Properties properties = new Properties();
        KafkaConfigUtil.putAuthConfig(info, properties);
        return properties.keySet();
    }

    /**
     * A consumer of every partition of topic (made when missing), placed at its present end.
     */
    private static KafkaConsumer<String, String> fromEnd(String topic) {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", "127.0.0.1:9092");
        properties.put("key.deserializer", StringDeserializer.class.getName());
        properties.put("value.deserializer", StringDeserializer.class.getName());
        KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties);
        List<TopicPartition> partitions = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 20000;
        while (partitions.isEmpty() && System.currentTimeMillis() < deadline) {
            for (PartitionInfo info : consumer.partitionsFor(topic)) {
                partitions.add(new TopicPartition(topic, info.partition()));
            }
        }
        consumer.assign(partitions);
        consumer.seekToEnd(partitions);
        partitions.forEach(consumer::position);
        return consumer;
    }

    /**
     * What comes to consumer until last has come or millis pass.
     */
    private static List<String> poll(KafkaConsumer<String, String> consumer, String last, long millis) {
        List<String> got = new ArrayList<>();
        long deadline = System.currentTimeMillis() + millis;
        while (!got.contains(last) && System.currentTimeMillis() < deadline) {
            consumer.poll(Duration.ofMillis(200)).forEach(r -> got.add(r.value()));
        }
        return got;
    }
}
