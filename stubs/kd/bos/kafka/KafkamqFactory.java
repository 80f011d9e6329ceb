// Stand-in for the platform's kd.bos.kafka.KafkamqFactory: builds Kafka client security settings.
package kd.bos.kafka;

import java.util.Properties;

/**
 * SASL and SSL client settings.
 */
public class KafkamqFactory {
    private static final String DEFAULT_LOGIN_MODULE = "org.apache.kafka.common.security.plain.PlainLoginModule";

    /**
     * Puts the given SSL settings into properties; null values are left out.
     */
    public static void addSslConfig(Properties properties, String truststoreLocation, String truststorePassword,
                                    String keyPassword, String keystoreType, String keystoreLocation,
                                    String keystorePassword) {
        putIfNotNull(properties, "ssl.truststore.location", truststoreLocation);
        putIfNotNull(properties, "ssl.truststore.password", truststorePassword);
        putIfNotNull(properties, "ssl.key.password", keyPassword);
        putIfNotNull(properties, "ssl.keystore.type", keystoreType);
        putIfNotNull(properties, "ssl.keystore.location", keystoreLocation);
        putIfNotNull(properties, "ssl.keystore.password", keystorePassword);
    }

    /**
     * The sasl.jaas.config text for the login module (the plain one when none is given), e.g.
     * {@code org.apache.kafka.common.security.plain.PlainLoginModule required username="u" password="p";}
     */
    public static String getSaslJaasConfig(String loginModule, String user, String pwd) {
        String module = loginModule == null || loginModule.isEmpty() ? DEFAULT_LOGIN_MODULE : loginModule;
        return module + " required username=\"" + user + "\" password=\"" + pwd + "\";";
    }

    private static void putIfNotNull(Properties properties, String key, String value) {
        if (value != null) {
            properties.put(key, value);
        }
    }
}
