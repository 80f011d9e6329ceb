// Stand-in for the platform's kd.bos.kafka.enums.SerializerType: how a sender serializes its messages.
package kd.bos.kafka.enums;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Message serializers.
 */
public enum SerializerType {
    STRING(StringSerializer.class);

    private final Class<? extends Serializer<?>> serializer;

    SerializerType(Class<? extends Serializer<?>> serializer) {
        this.serializer = serializer;
    }

    public Class<? extends Serializer<?>> getSerializer() {
        return serializer;
    }
}
