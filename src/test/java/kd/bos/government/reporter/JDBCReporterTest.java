/*
 * Exercises the database and MC storage reporters against the PostgreSQL server named by the
 * monitor.test.pg property, inside a schema created for this run. The database configuration is
 * published as a dbConfig node under DBHelper's root path through the message center. Before any
 * test the tables are initialised and StorageReporterService is started. Before each test the
 * isDBConfigured property is cleared, DBHelper's cache is emptied and the configuration is
 * published again, so a test that turns the database off does not affect the next one.
 */
package kd.bos.government.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.dc.utils.MCApiUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.government.StorageReporterService;
import kd.bos.government.TestServers;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.TableInit;
import kd.bos.instance.Instance;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.topology.TopologyData;
import kd.bos.util.JSONUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class JDBCReporterTest {

    /**
     * Expected in the form host:port/database, which setNode splits into its three parts.
     */
    private static final String PG = System.getProperty("monitor.test.pg");

    /**
     * A random schema per run; dropSchema removes it with cascade once all tests have finished.
     */
    private static final String SCHEMA = "db_" + UUID.randomUUID().toString().substring(0, 8);

    @BeforeAll
    public static void start() throws Exception {
        TestServers.pgQuery(null, "create schema " + SCHEMA);
        // The configuration has to be published first, because initMonitorTable is handed what
        // DBHelper.getDbConfig reads back.
        setNode(true);
        TableInit.initMonitorTable(DBHelper.getDbConfig());
        // Started only after the tables exist; the tests then get their reporters through
        // StorageReporterRegister.
        new StorageReporterService().start();
    }

    @AfterAll
    public static void dropSchema() throws SQLException {
        TestServers.pgQuery(null, "drop schema " + SCHEMA + " cascade");
    }

    @BeforeEach
    public void reset() {
        System.clearProperty("isDBConfigured");
        // Clearing the cache makes DBHelper read the configuration again, after a test may have
        // set the node to null.
        DBHelper.clearCache();
        setNode(true);
    }

    @Test
    public void apiCallsKeepOneRowPerApiAndRepeatsRefreshIt() throws SQLException {
        // Two calls for "a", one for "b" and a TopologyData: the assertion expects exactly the
        // rows a and b for jdbcApp, so the duplicate collapses and the topology item adds no API
        // row.
        StorageReporterRegister.getDbImpl().reporter(Arrays.<GovernPoJo>asList(
                apiCall("jdbcApp", "a"), apiCall("jdbcApp", "a"), apiCall("jdbcApp", "b"), new TopologyData()));
        // Expected result, for example "<cluster> a,b": the cluster name, then the API names in
        // sorted order.
        assertEquals(Instance.getClusterName() + " a,b", TestServers.pgQuery(SCHEMA,
                "select max(fclustername) || ' ' || string_agg(fapiname, ',' order by fapiname) from t_monitor_api_metadata where fappid = 'jdbcApp'"));

        // Backdating every row makes it possible to see which rows the next report refreshes.
        TestServers.pgQuery(SCHEMA, "update t_monitor_api_metadata set fupdatetime = '2000-01-01'");
        StorageReporterRegister.getDbImpl().reporter(apiCall("jdbcApp", "a"));
        // Only "a" gets a newer update time, and the row count stays at 2, so a repeated API
        // updates its row instead of adding one.
        assertEquals("a", TestServers.pgQuery(SCHEMA, "select string_agg(fapiname, ',') from t_monitor_api_metadata where fappid = 'jdbcApp' and fupdatetime > '2000-01-01'"));
        assertEquals("2", TestServers.pgQuery(SCHEMA, "select count(*) from t_monitor_api_metadata where fappid = 'jdbcApp'"));
    }

    @Test
    public void nothingIsWrittenWhileTheDatabaseIsNotConfigured() throws SQLException {
        // Case one: the property is false while a configuration exists. Case two: the property is
        // cleared but the configuration node holds null. Neither case may write a row.
        System.setProperty("isDBConfigured", "false");
        StorageReporterRegister.getDbImpl().reporter(apiCall("noDbApp", "a"));
        System.clearProperty("isDBConfigured");
        setNode(false);
        StorageReporterRegister.getDbImpl().reporter(apiCall("noDbApp", "b"));
        assertEquals("0", TestServers.pgQuery(SCHEMA, "select count(*) from t_monitor_api_metadata where fappid = 'noDbApp'"));
    }

    @Test
    public void mcReporterSavesDataUnderClusterAndType() {
        APICallData data = apiCall("mcApp", "a");
        StorageReporterRegister.getMcImpl().reporter(data);
        Map<String, Object> body = new HashMap<>();
        body.put("DCID", Instance.getClusterName());
        body.put("key", "/runtime/monitor/APICallData");
        // The saved value is read back from the MC DataSaveGetService by cluster and by key, which
        // ends in the data's class name, and once parsed it must equal the data that was sent.
        assertEquals(data, JSON.parseObject((String) MCApiUtil.getMCAPIInfo("/kapi/app/mc/DataSaveGetService", true, null, body)));
    }

    private static APICallData apiCall(String appId, String signature) {
        APICallData data = new APICallData();
        data.put("appId", appId);
        data.put("signature", signature);
        data.put("type", "KSERVICE");
        return data;
    }

    private static void setNode(boolean configured) {
        // Splitting on ':' or '/' turns "host:port/database" into host, port and database.
        String[] address = PG.split("[:/]");
        // The DBConfig takes the database type, host, port, database, user "monitor", the encoded
        // password and the test schema; when configured is false, null is published instead.
        String json = configured ? JSONUtils.toString(new DBConfig("PostgreSQL", address[0], Integer.parseInt(address[1]),
                address[2], "monitor", Encrypters.encode("monitor"), SCHEMA)) : null;
        ZooEventifyCenterFactory.getMessageCenter().setNodeWithPersistent("gov.zk.url", DBHelper.getRootPath(), "dbConfig", json);
    }
}
