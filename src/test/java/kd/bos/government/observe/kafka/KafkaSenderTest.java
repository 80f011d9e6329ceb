package kd.bos.government.observe.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.bos.government.TestServers;
import kd.bos.util.ConfigurationUtil;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.jupiter.api.Test;

public class KafkaSenderTest {

    static {
        // The platform's log Kafka points at a closed port; no custom address yet.
        System.setProperty("bootstrap.servers", "127.0.0.1:1");
        System.clearProperty(KafkaSender.KAFKA_BOOTSTRAP_SERVERS);
    }

    @Test
    public void customAddressWinsAChangeRebuildsTheSendersAndNoAddressDrops() throws Exception {
        String topic = "kt-sender-" + UUID.randomUUID();
        // The sender built on the closed port waits for the broker, so it sends on a thread of its own.
        Thread stale = new Thread(() -> KafkaSender.send(topic, "stale"));
        stale.setDaemon(true);
        stale.start();
        long deadline = System.currentTimeMillis() + 10000;
        while (KafkaSender.getSenderMapForTest().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }

        ConfigurationUtil.setProperty(KafkaSender.KAFKA_BOOTSTRAP_SERVERS, "127.0.0.1:9092");
        KafkaSender.send(topic, "fresh");
        assertEquals(Collections.singletonList("fresh"), read(topic));

        System.clearProperty("bootstrap.servers");
        ConfigurationUtil.setProperty(KafkaSender.KAFKA_BOOTSTRAP_SERVERS, null);
        KafkaSender.send(topic, "dropped");
        assertTrue(KafkaSender.getSenderMapForTest().isEmpty());
    }

    /**
     * The records of topic, from its start until one has come.
     */
    private static List<String> read(String topic) {
        List<String> got = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 20000;
        try (KafkaConsumer<String, String> consumer = TestServers.consumer()) {
            consumer.subscribe(Collections.singleton(topic));
            while (got.isEmpty() && System.currentTimeMillis() < deadline) {
                consumer.poll(Duration.ofMillis(200)).forEach(r -> got.add(r.value()));
            }
        }
        return got;
    }
}
