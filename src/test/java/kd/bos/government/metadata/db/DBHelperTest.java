/*
 * Tests DBHelper against the PostgreSQL server named by monitor.test.pg, inside a randomly named
 * schema that is created before all tests and dropped with cascade after them. Each test writes a
 * DBConfig as JSON to the dbConfig node under DBHelper's root path. It then checks how DBHelper
 * decodes the password, tests the connection, caches the result, falls back to the MC data service
 * and writes configs back. The reset before each test clears the properties, the cache and the
 * node, so one test's config cannot leak into the next.
 */
package kd.bos.government.metadata.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.dc.utils.MCApiUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class DBHelperTest {

    private static final String PG = System.getProperty("monitor.test.pg");

    /**
     * Eight hex characters of a random UUID keep concurrent or repeated runs apart, and the db_
     * prefix keeps the name a valid unquoted identifier.
     */
    private static final String SCHEMA = "db_" + UUID.randomUUID().toString().substring(0, 8);

    @BeforeAll
    public static void createSchema() throws SQLException {
        sql("create schema " + SCHEMA);
    }

    @AfterAll
    public static void dropSchema() throws SQLException {
        sql("drop schema " + SCHEMA + " cascade");
    }

    @BeforeEach
    public void reset() {
        System.clearProperty("isDBConfigured");
        System.clearProperty("mc.server.url");
        System.clearProperty("monitor.db.mcconf.switch");
        DBHelper.clearCache();
        // A null node means each test starts with no stored config, unless it writes one itself.
        setNode(null);
    }

    @Test
    public void nodeConfigIsDecodedTestedAndCachedUntilCleared() throws Exception {
        // The node holds the encoded password; getDbConfig is expected to hand it back decoded.
        setNode(json(config(SCHEMA, Encrypters.encode("monitor"))));
        assertTrue(DBHelper.dbIsConfigured());
        assertEquals("monitor", DBHelper.getDbConfig().getPassword());

        DBConfig other = config(SCHEMA, "monitor");
        other.setUserName("nobody");
        // Rewriting the node alone changes nothing: the earlier config stays cached until
        // clearCache, and only then is the new user name read.
        setNode(json(other));
        assertEquals("monitor", DBHelper.getDbConfig().getUserName());
        DBHelper.clearCache();
        assertEquals("nobody", DBHelper.getDbConfig().getUserName());
    }

    @Test
    public void configOnlyInMcIsFoundAndWrittenToNode() {
        // The node is still null from reset, so the config exists only in the MC store under this
        // cluster and key. dbIsConfigured must find it there and copy the same JSON to the node.
        System.setProperty("mc.server.url", "http://127.0.0.1:1");
        String json = json(config(SCHEMA, Encrypters.encode("monitor")));
        Map<String, Object> body = new HashMap<>();
        body.put("DCID", Instance.getClusterName());
        body.put("key", "/runtime/monitor/config/dbConfig");
        body.put("value", json);
        MCApiUtil.getMCAPIInfo("/kapi/app/mc/DataSaveGetService", true, null, body);

        assertTrue(DBHelper.dbIsConfigured());
        assertEquals(json, node());
    }

    @Test
    public void closedPortOrMissingSchemaFailsTheConnectionTestAndAPassedTestHandsBackAnOpenConnection() throws Exception {
        DBConfig closed = config(SCHEMA, "monitor");
        // Port 1 makes the connection test fail, so a stored config alone is not enough for
        // dbIsConfigured to answer true.
        closed.setPort(1);
        setNode(json(closed));
        assertFalse(DBHelper.dbIsConfigured());

        // The _missing schema is never created, so the connection test must throw KDException. A
        // good config returns a connection that is still open and is closed by the try block.
        assertThrows(KDException.class, () -> DBHelper.getAndTestDBConnection(config(SCHEMA + "_missing", "monitor")));
        try (Connection connection = DBHelper.getAndTestDBConnection(config(SCHEMA, "monitor"))) {
            assertTrue(connection.isValid(5));
        }
    }

    @Test
    public void modifiedConfigIsWrittenBackEncodedAndReturnedDecodedWithMcSwitchOn() throws Exception {
        // With the switch on and isModify set, reading the config must write it back with isModify
        // false and the password still encoded, while the caller gets it decoded.
        System.setProperty("monitor.db.mcconf.switch", "true");
        DBConfig modified = config(SCHEMA, Encrypters.encode("monitor"));
        modified.setIsModify(true);
        setNode(json(modified));

        assertEquals("monitor", DBHelper.getDbConfig().getPassword());
        DBConfig written = JSON.parseObject(node(), DBConfig.class);
        assertFalse(written.getIsModify());
        assertEquals(Encrypters.encode("monitor"), written.getPassword());
        // The cached config, read with the switch on, must still connect after the switch is
        // turned off.
        System.setProperty("monitor.db.mcconf.switch", "false");
        try (Connection connection = DBHelper.getDBConnection(DBHelper.getDbConfig())) {
            assertTrue(connection.isValid(5));
        }
    }

    @Test
    public void ksqlUrlReachesTheConfiguredSchema() throws Exception {
        // Loading the driver class is what lets DriverManager resolve the URL from getDbUrl.
        // Credentials are passed here, so the config's empty password plays no part.
        Class.forName("kd.bos.ksql.shell.Driver");
        try (Connection connection = DriverManager.getConnection(DBHelper.getDbUrl(config(SCHEMA, "")), "monitor", "monitor");
             ResultSet rs = connection.createStatement().executeQuery("select current_schema()")) {
            rs.next();
            assertEquals(SCHEMA, rs.getString(1));
        }
    }

    @Test
    public void emptySchemaIsCheckedAsTheDefaultPgSchema() {
        // The static fields are set directly; with an empty schema in the config, the check must
        // fall back to SCHEMA, and finally restores the flag for other tests.
        DBHelper.pgSeriesUsedSchema = true;
        DBHelper.pgSeriesSchemaValue = SCHEMA;
        try {
            setNode(json(config("", Encrypters.encode("monitor"))));
            assertTrue(DBHelper.dbIsConfigured());
        } finally {
            DBHelper.pgSeriesUsedSchema = false;
        }
    }

    private static DBConfig config(String schema, String password) {
        // monitor.test.pg has the form host:port/database; splitting "host:5432/db" on ':' and '/'
        // gives host, 5432 and db.
        String[] address = PG.split("[:/]");
        return new DBConfig("PostgreSQL", address[0], Integer.parseInt(address[1]), address[2], "monitor", password, schema);
    }

    private static String json(DBConfig config) {
        return JSONUtils.toString(config);
    }

    private static void setNode(String json) {
        ZooEventifyCenterFactory.getMessageCenter().setNodeWithPersistent("gov.zk.url", DBHelper.getRootPath(), "dbConfig", json);
    }

    private static String node() {
        return ZooEventifyCenterFactory.getMessageCenter().getNodeValue("gov.zk.url", DBHelper.getRootPath(), "dbConfig");
    }

    private static void sql(String sql) throws SQLException {
        // No schema is in this URL, because it serves only to create and drop the test schema.
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://" + PG, "monitor", "monitor")) {
            connection.createStatement().execute(sql);
        }
    }
}
