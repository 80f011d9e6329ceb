/*
 * Copies the authentication settings from a KafkaInfo into Kafka client Properties, chosen by its
 * security protocol. SASL_PLAINTEXT adds the SASL mechanism and JAAS config, SSL adds trust and
 * key store settings through KafkamqFactory, and SASL_SSL adds both.
 */
package kd.bos.government.util;

import java.util.Properties;

import kd.bos.kafka.KafkaInfo;
import kd.bos.kafka.KafkamqFactory;
import kd.bos.util.StringUtils;

public class KafkaConfigUtil {

    public static void putAuthConfig(KafkaInfo kafkaInfo, Properties properties) {
        // 添加认证配置
        if (StringUtils.isEmpty(kafkaInfo.getSecurityProtocol())) {
            return;
        }
        String securityProtocol = kafkaInfo.getSecurityProtocol();
        properties.put("security.protocol", securityProtocol);
        // Matching is case-sensitive, so values such as PLAINTEXT or "ssl" only get
        // security.protocol.
        switch (securityProtocol) {
            case "SASL_PLAINTEXT":
                // Properties rejects null values, so a missing mechanism or JAAS config throws
                // NullPointerException here.
                properties.put("sasl.mechanism", kafkaInfo.getSaslMechanism());
                properties.put("sasl.jaas.config", kafkaInfo.getSaslJaasConfig());
                break;
            case "SSL":
                KafkamqFactory.addSslConfig(properties, kafkaInfo.getSslTruststoreLocation(), kafkaInfo.getSslTruststorePassword(),
                        kafkaInfo.getSslKeyPassword(), kafkaInfo.getSslKeystoreType(),
                        kafkaInfo.getSslKeystoreLocation(), kafkaInfo.getSslKeystorePassword());
                break;
            case "SASL_SSL":
                properties.put("sasl.mechanism", kafkaInfo.getSaslMechanism());
                properties.put("sasl.jaas.config", kafkaInfo.getSaslJaasConfig());
                KafkamqFactory.addSslConfig(properties, kafkaInfo.getSslTruststoreLocation(), kafkaInfo.getSslTruststorePassword(),
                        kafkaInfo.getSslKeyPassword(), kafkaInfo.getSslKeystoreType(),
                        kafkaInfo.getSslKeystoreLocation(), kafkaInfo.getSslKeystorePassword());
                break;
            default:
                break;
        }
    }
}
