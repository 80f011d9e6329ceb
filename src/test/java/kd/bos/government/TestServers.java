package kd.bos.government;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * The tests' side of the servers that stubs/servers starts, at the addresses of stubs/local.properties.
 */
public final class TestServers {

    /**
     * A consumer in a group of its own that reads a topic from its start.
     */
    public static KafkaConsumer<String, String> consumer() {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", System.getProperty("apm.gov.storage.kafka.bootstrap.servers"));
        properties.put("group.id", UUID.randomUUID().toString());
        properties.put("auto.offset.reset", "earliest");
        properties.put("key.deserializer", StringDeserializer.class.getName());
        properties.put("value.deserializer", StringDeserializer.class.getName());
        return new KafkaConsumer<>(properties);
    }

    /**
     * Runs the SQL on the monitor database with the schema as current schema and returns the
     * first column of the first row, if any.
     */
    public static String pgQuery(String schema, String sql) throws SQLException {
        String url = "jdbc:postgresql://" + System.getProperty("monitor.test.pg") + (schema == null ? "" : "?currentSchema=" + schema);
        try (Connection connection = DriverManager.getConnection(url, "monitor", "monitor")) {
            Statement statement = connection.createStatement();
            if (!statement.execute(sql)) {
                return null;
            }
            ResultSet rs = statement.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Asks until done or millis have passed and returns the last answer; an error, e.g. while a
     * new Elasticsearch index has not mapped its fields yet, counts as not done until the end.
     */
    public static <T> T poll(Supplier<T> query, Predicate<T> done, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            try {
                T value = query.get();
                if (done.test(value) || System.currentTimeMillis() > deadline) {
                    return value;
                }
            } catch (RuntimeException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
