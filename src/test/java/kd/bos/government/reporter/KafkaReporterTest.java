/*
 * Checks that KafkaReporter sends only SwordSpan records, by default to the topic
 * <cluster>_trace_sword and otherwise to the topic named by trace.reporter.sword.kafka.topic. Each
 * test first empties the reporter's static senderMap by reflection, then reports and reads the
 * target topic back from its start.
 */
package kd.bos.government.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.govern.GovernPoJo;
import kd.bos.govern.eventdata.EventData;
import kd.bos.government.TestServers;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.sword.SwordSpan;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class KafkaReporterTest {
    /**
     * The random prefix keeps this run's topics apart from those of earlier runs on the same
     * broker.
     */
    private static final String CLUSTER = "kt-" + UUID.randomUUID().toString().substring(0, 8);

    static {
        System.setProperty("clusterName", CLUSTER);
    }

    /**
     * The sender, and with it the topic, is fixed by the first report of the JVM: drop it so each
     * test starts as a fresh node.
     */
    @BeforeEach
    public void dropSender() throws Exception {
        // Relies on a static Map field named senderMap; renaming that field makes this step throw
        // NoSuchFieldException.
        Field senderMap = KafkaReporter.class.getDeclaredField("senderMap");
        senderMap.setAccessible(true);
        ((Map<?, ?>) senderMap.get(null)).clear();
    }

    @Test
    public void swordSpansReachTheTraceTopicAndOtherTypesSendNothing() {
        KafkaReporter reporter = new KafkaReporter();
        reporter.reporter(pojo(new APICallData(), "api"));
        // A mixed batch, of which only the SwordSpan is expected to arrive.
        reporter.reporter(Arrays.asList(pojo(new SwordSpan(), "s1"), pojo(new EventData(), "event")));
        reporter.reporter(pojo(new SwordSpan(), "s2"));

        // The exact list shows that the APICallData and EventData were not sent and that the spans
        // kept their order.
        assertEquals(Arrays.asList("s1", "s2"), read(CLUSTER + "_trace_sword", "s2"));
    }

    @Test
    public void topicSettingNamesTheTraceTopic() {
        // The property has to be set before the first report, because that report fixes the sender
        // and its topic; it is cleared in finally so the other test keeps the default topic.
        System.setProperty("trace.reporter.sword.kafka.topic", CLUSTER + "-traces");
        try {
            new KafkaReporter().reporter(pojo(new SwordSpan(), "s3"));
        } finally {
            System.clearProperty("trace.reporter.sword.kafka.topic");
        }

        assertEquals(Collections.singletonList("s3"), read(CLUSTER + "-traces", "s3"));
    }

    private static GovernPoJo pojo(GovernPoJo pojo, String id) {
        pojo.data2map().put("id", id);
        return pojo;
    }

    /**
     * The ids of the JSON records of topic, from its start until one has the id last.
     */
    private static List<String> read(String topic, String last) {
        List<String> ids = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 20000;
        try (KafkaConsumer<String, String> consumer = TestServers.consumer()) {
            consumer.subscribe(Collections.singleton(topic));
            // Stops once the id last has been read or 20 s have passed; every id read before it is
            // kept too, so any extra record makes the assertion fail.
            while (!ids.contains(last) && System.currentTimeMillis() < deadline) {
                consumer.poll(Duration.ofMillis(200)).forEach(r -> ids.add(JSON.parseObject(r.value()).getString("id")));
            }
        }
        return ids;
    }
}
