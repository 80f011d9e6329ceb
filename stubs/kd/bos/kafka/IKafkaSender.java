// Stand-in for the platform's kd.bos.kafka.IKafkaSender: sends messages to one Kafka topic.
package kd.bos.kafka;

/**
 * A sender bound to one topic.
 */
public interface IKafkaSender<T> {

    void send(T message);

    void close();
}
