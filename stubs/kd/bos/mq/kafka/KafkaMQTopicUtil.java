// Stand-in for the platform's kd.bos.mq.kafka.KafkaMQTopicUtil: creates Kafka topics through the kafka-clients AdminClient.
package kd.bos.mq.kafka;

import java.util.Collections;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kafka.KafkaInfo;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.errors.TopicExistsException;

/**
 * Topic administration.
 */
public class KafkaMQTopicUtil {

    /**
     * Creates topic with the given number of partitions and the brokers' default replication
     * factor. A topic that already exists is left as it is. SASL settings are used when the info
     * has a SASL mechanism.
     */
    public static void createTopic(KafkaInfo kafkaInfo, String topic, int partitions) {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", kafkaInfo.getHost());
        if (kafkaInfo.getSaslMechanism() != null && !kafkaInfo.getSaslMechanism().isEmpty()) {
            String protocol = kafkaInfo.getSecurityProtocol();
            properties.put("security.protocol", protocol == null || protocol.isEmpty() ? "SASL_PLAINTEXT" : protocol);
            properties.put("sasl.mechanism", kafkaInfo.getSaslMechanism());
            properties.put("sasl.jaas.config", kafkaInfo.getSaslJaasConfig());
        }
        try (AdminClient adminClient = AdminClient.create(properties)) {
            NewTopic newTopic = new NewTopic(topic, Optional.of(partitions), Optional.empty());
            adminClient.createTopics(Collections.singleton(newTopic)).all().get();
        } catch (ExecutionException e) {
            if (!(e.getCause() instanceof TopicExistsException)) {
                throw new KDException(e.getCause(), BosErrorCode.bOS, "create kafka topic " + topic + " failed");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDException(e, BosErrorCode.bOS, "create kafka topic " + topic + " interrupted");
        }
    }
}
