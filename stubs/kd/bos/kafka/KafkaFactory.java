// Stand-in for the platform's kd.bos.kafka.KafkaFactory: makes topic senders over a kafka-clients KafkaProducer.
package kd.bos.kafka;

import java.util.Properties;

import kd.bos.kafka.enums.SerializerType;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Kafka senders.
 */
public class KafkaFactory {

    /**
     * A sender of values serialized by type to topic on the brokers at url. SASL_PLAINTEXT with
     * the given mechanism and login module is used only when a mechanism and a user are given.
     */
    public static IKafkaSender<String> getSaslSender(SerializerType type, String url, String topic, String saslMechanism,
                                                     String loginModule, String user, String pwd) {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", url);
        properties.put("key.serializer", StringSerializer.class.getName());
        properties.put("value.serializer", type.getSerializer().getName());
        if (saslMechanism != null && !saslMechanism.isEmpty() && user != null && !user.isEmpty()) {
            properties.put("security.protocol", "SASL_PLAINTEXT");
            properties.put("sasl.mechanism", saslMechanism);
            properties.put("sasl.jaas.config", KafkamqFactory.getSaslJaasConfig(loginModule, user, pwd));
        }
        KafkaProducer<String, String> producer = new KafkaProducer<>(properties);
        return new IKafkaSender<String>() {

            @Override
            public void send(String message) {
                producer.send(new ProducerRecord<>(topic, message));
            }

            @Override
            public void close() {
                producer.close();
            }
        };
    }
}
