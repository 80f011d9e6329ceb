/*
 * Tests the daily task of HistoricalDataClearService and how it is scheduled under master
 * election. setUp replaces the DB storage in StorageFactory's pool with a proxy that records the
 * retention days it is asked to clear and throws for 3 days. It then publishes a PostgreSQL
 * configuration for a new schema and creates the monitor tables. The tests call the private
 * runTask on the singleton by reflection and check both the recorded retention and the rows left;
 * execute runs SQL over plain JDBC.
 */
package kd.bos.government.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.encrypt.Encrypters;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.govern.StorageType;
import kd.bos.government.TestServers;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.TableInit;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class HistoricalDataClearServiceTest {

    private static final String PG = System.getProperty("monitor.test.pg");

    private static final String SCHEMA = "db_" + UUID.randomUUID().toString().substring(0, 8);

    /**
     * Holds the days value of the latest clearHistoryData call; it is shared by all tests and
     * overwritten on each call.
     */
    private static final AtomicInteger clearedDays = new AtomicInteger();

    @BeforeAll
    @SuppressWarnings("unchecked")
    public static void setUp() throws Exception {
        // The storage of the configured type (DB) records the retention it is asked to clear.
        Field pool = StorageFactory.class.getDeclaredField("storagePool");
        // storagePool is private and static, so after this replacement every getStorage(DB) in
        // this JVM returns the proxy.
        pool.setAccessible(true);
        ((Map<StorageType, Storage>) pool.get(null)).put(StorageType.DB, (Storage) Proxy.newProxyInstance(
                Storage.class.getClassLoader(), new Class<?>[]{Storage.class}, (proxy, method, args) -> {
                    // The cast of args[0] to Integer expects the retention in days as the first
                    // parameter; any other method falls through and returns null.
                    if ("clearHistoryData".equals(method.getName())) {
                        clearedDays.set((Integer) args[0]);
                        // Three days stands for failing storage, which
                        // aFailingStorageLeavesTheRowCleanupsAndLaterRunsGoing relies on.
                        if ((Integer) args[0] == 3) {
                            throw new IllegalStateException("storage down");
                        }
                    }
                    return null;
                }));
        execute(null, "create schema " + SCHEMA);
        // Splits "host:port/database" into its three parts.
        String[] address = PG.split("[:/]");
        ZooEventifyCenterFactory.getMessageCenter().setNodeWithPersistent("gov.zk.url", DBHelper.getRootPath(), "dbConfig",
                JSONUtils.toString(new DBConfig("PostgreSQL", address[0], Integer.parseInt(address[1]), address[2],
                        "monitor", Encrypters.encode("monitor"), SCHEMA)));
        // Runs after the configuration node is published, because DBHelper.getDbConfig reads that
        // node.
        TableInit.initMonitorTable(DBHelper.getDbConfig());
    }

    @AfterAll
    public static void dropSchema() throws SQLException {
        execute(null, "drop schema " + SCHEMA + " cascade");
    }

    @Test
    public void dailyTaskClearsStorageAndExpiredRowsOfThisCluster() throws Exception {
        // One day in milliseconds, 86 400 000.
        long day = 24 * 3600 * 1000L;
        // Row 0 belongs to this cluster and is 3 days old, row 1 to this cluster and 1 day old,
        // row 2 to another cluster and 3 days old. With a retention of 2 days only row 0 is both
        // expired and this cluster's, which leaves "1,2".
        String[] clusters = {Instance.getClusterName(), Instance.getClusterName(), "otherCluster"};
        long[] ages = {3 * day, day, 3 * day};
        for (int i = 0; i < 3; i++) {
            Timestamp time = new Timestamp(System.currentTimeMillis() - ages[i]);
            execute(SCHEMA, "insert into t_monitor_api_metadata (fid, fclustername, fupdatetime) values (?, ?, ?)", i, clusters[i], time);
            execute(SCHEMA, "insert into t_monitor_log_rule_config (fid, fclustername, fcreatetime, fupdatetime) values (?, ?, ?, ?)",
                    i, clusters[i], time, time);
        }
        // The retention the task reads; the proxy then has to record 2.
        System.setProperty("apm.gov.storage.days", "2");

        runTask();

        assertEquals(2, clearedDays.get());
        // Both tables are expected to be pruned by the same rule.
        assertEquals("1,2", execute(SCHEMA, "select string_agg(fid::text, ',' order by fid) from t_monitor_api_metadata"));
        assertEquals("1,2", execute(SCHEMA, "select string_agg(fid::text, ',' order by fid) from t_monitor_log_rule_config"));
    }

    @Test
    public void aFailingStorageLeavesTheRowCleanupsAndLaterRunsGoing() throws Exception {
        long day = 24 * 3600 * 1000L;
        execute(SCHEMA, "insert into t_monitor_api_metadata (fid, fclustername, fupdatetime) values (?, ?, ?)",
                10, Instance.getClusterName(), new Timestamp(System.currentTimeMillis() - 4 * day));
        // A retention of 3 makes the proxy throw, yet the 4-day-old row with fid 10 must still be
        // deleted.
        System.setProperty("apm.gov.storage.days", "3");

        runTask();

        assertEquals(3, clearedDays.get());
        assertEquals("0", execute(SCHEMA, "select count(*) from t_monitor_api_metadata where fid = 10"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startSchedulesTheTaskOnceThisNodeIsMasterAndALostMastershipStopsIt() throws Exception {
        // Expects exactly one thread named HistoricalDataClearService once start has returned, so
        // this single node wins the election straight away.
        HistoricalDataClearService.INSTANCE.start();
        assertEquals(1, schedulerThreads());

        // Elector's private listeners list is read by reflection, and the service's listener is
        // taken to be the first one of that elector.
        Field listeners = Elector.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ElectorListener listener = ((List<ElectorListener>) listeners.get(ElectFactory.getElector("HistoricalDataClearServiceElect"))).get(0);
        // Losing and then regaining mastership must leave exactly one scheduler thread: the old
        // one has to end and no second one may appear. Polling waits up to 5000 ms for that.
        listener.notifyLostMaster();
        listener.notifyMaster();
        assertEquals(1, (long) TestServers.poll(HistoricalDataClearServiceTest::schedulerThreads, n -> n == 1, 5000));
    }

    private static void runTask() throws Exception {
        Method runTask = HistoricalDataClearService.class.getDeclaredMethod("runTask");
        runTask.setAccessible(true);
        runTask.invoke(HistoricalDataClearService.INSTANCE);
    }

    private static long schedulerThreads() {
        // Counts live threads by name, across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> "HistoricalDataClearService".equals(t.getName())).count();
    }

    private static String execute(String schema, String sql, Object... params) throws SQLException {
        // A null schema connects without currentSchema, which is needed to create or drop the test
        // schema itself.
        String url = "jdbc:postgresql://" + PG + (schema == null ? "" : "?currentSchema=" + schema);
        try (Connection connection = DriverManager.getConnection(url, "monitor", "monitor");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            // execute returns false for updates, which give null here; a query gives the first
            // column of its first row, or null if it has no rows.
            if (!statement.execute()) {
                return null;
            }
            ResultSet rs = statement.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
