/*
 * Runs TableInit.initMonitorTable against fresh schemas on the PostgreSQL server named by
 * monitor.test.pg; each schema is recorded and dropped with cascade after all tests. The tests
 * check the tables, primary keys, indexes and seed rows that the first run makes, and that a
 * second run leaves the catalog unchanged. They also check that an older t_monitor_config gains
 * its new columns and index. Finally, a held lock or an unreachable port must create nothing and
 * must leave the lock free.
 */
package kd.bos.government.metadata.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.db.DBType;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.government.TestServers;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

public class TableInitTest {

    private static final String PG = System.getProperty("monitor.test.pg");

    /**
     * Taking this lock from the test makes initMonitorTable find it already held.
     */
    private static final String LOCK = "/dlock/monitor/tableInit/initMonitorTable";

    private static final List<String> SCHEMAS = new ArrayList<>();

    @AfterAll
    public static void dropSchemas() throws SQLException {
        for (String schema : SCHEMAS) {
            TestServers.pgQuery(null, "drop schema " + schema + " cascade");
        }
    }

    @Test
    public void firstRunCreatesEverythingAndSecondChangesNothing() throws SQLException {
        String schema = newSchema();
        assertTrue(TableInit.initMonitorTable(config(schema)));
        // Expects 29 tables, 29 primary-key constraints (one per table) and 16 further indexes.
        // Indexes named pk% are left out, so the primary-key indexes are not counted twice.
        assertEquals("29 29 16", TestServers.pgQuery(schema, "select (select count(*) from information_schema.tables where table_schema = current_schema())"
                + " || ' ' || (select count(*) from information_schema.table_constraints where table_schema = current_schema() and constraint_type = 'PRIMARY KEY')"
                + " || ' ' || (select count(*) from pg_indexes where schemaname = current_schema() and indexname not like 'pk%')"));
        // Seed rows are one switch row and one quota row, joined in text order, e.g. "cageSwitch
        // OFF,default 80".
        assertEquals("cageSwitch OFF,default 80", TestServers.pgQuery(schema, "select string_agg(r, ',' order by r) from (select fkey || ' ' || fvalue r from t_monitor_cage_switch"
                + " union all select ftenantid || ' ' || fquota from t_monitor_cage_quota) s"));
        // The upper-case table name must still yield fid on PostgreSQL; the ClickHouse type has no
        // such query and throws.
        assertEquals("fid", TestServers.pgQuery(schema, DBHelper.getPrimaryKeysQuerySql(DBType.PostgreSQL, "T_MONITOR_API_METADATA")));
        assertThrows(RuntimeException.class, () -> DBHelper.getPrimaryKeysQuerySql(DBType.ClickHouse, "T_MONITOR_API_METADATA"));

        // Equal catalogs mean the second run altered no column or index and added no seed row
        // twice.
        String before = catalog(schema);
        assertTrue(TableInit.initMonitorTable(config(schema)));
        assertEquals(before, catalog(schema));
    }

    @Test
    public void olderConfigTableGetsItsNewColumnsAndIndex() throws SQLException {
        String schema = newSchema();
        // Only the six older columns exist here: no fclustername, fisshow or fupdatetime, and no
        // idx index.
        TestServers.pgQuery(schema, "create table t_monitor_config (fid bigint not null, fkey varchar(100) not null default ' ', fvalue varchar(300) not null default ' ',"
                + " fmodule varchar(40) not null default ' ', fversion int not null default 0, fdescription varchar(300) not null default ' ')");
        assertTrue(TableInit.initMonitorTable(config(schema)));
        // Sorted names put the three added columns before the index, e.g.
        // fclustername,fisshow,fupdatetime,idx_monitor_config_key_name.
        assertEquals("fclustername,fisshow,fupdatetime,idx_monitor_config_key_name", TestServers.pgQuery(schema, "select string_agg(n, ',' order by n) from ("
                + "select column_name n from information_schema.columns where table_schema = current_schema() and table_name = 't_monitor_config'"
                + " and column_name in ('fclustername', 'fisshow', 'fupdatetime')"
                + " union all select indexname from pg_indexes where schemaname = current_schema() and tablename = 't_monitor_config' and indexname like 'idx%') s"));
    }

    @Test
    public void heldLockOrBadUrlCreatesNothing() throws SQLException {
        String schema = newSchema();
        DLock other = DLock.create(LOCK);
        assertTrue(other.tryLock());
        try {
            // While the lock is held elsewhere, initMonitorTable answers false instead of waiting;
            // unlocking in finally frees the lock for the steps below.
            assertFalse(TableInit.initMonitorTable(config(schema)));
        } finally {
            other.unlock();
        }
        // A count of zero shows the refused run created no table at all.
        assertEquals("0", TestServers.pgQuery(schema, "select count(*) from information_schema.tables where table_schema = current_schema()"));

        DBConfig closed = config(schema);
        closed.setPort(1);
        // After the connection failure, a fresh tryLock succeeding shows that the failed run does
        // not leave the lock held.
        assertThrows(KDException.class, () -> TableInit.initMonitorTable(closed));
        DLock next = DLock.create(LOCK);
        assertTrue(next.tryLock());
        next.unlock();
    }

    private static String newSchema() throws SQLException {
        String schema = "db_" + UUID.randomUUID().toString().substring(0, 8);
        TestServers.pgQuery(null, "create schema " + schema);
        SCHEMAS.add(schema);
        return schema;
    }

    private static DBConfig config(String schema) {
        String[] address = PG.split("[:/]");
        return new DBConfig("PostgreSQL", address[0], Integer.parseInt(address[1]), address[2], "monitor", "monitor", schema);
    }

    /**
     * Columns, indexes and seed rows of the schema.
     */
    private static String catalog(String schema) throws SQLException {
        // Every column with its type, length, nullability and default, every index definition, and
        // the seed rows, sorted and joined with '|' so that two runs compare as one string.
        return TestServers.pgQuery(schema, "select string_agg(x, '|' order by x) from (select table_name || '.' || column_name || ' ' || data_type || ' '"
                + " || coalesce(character_maximum_length, 0) || ' ' || is_nullable || ' ' || coalesce(column_default, '') x"
                + " from information_schema.columns where table_schema = current_schema()"
                + " union all select indexdef from pg_indexes where schemaname = current_schema()"
                + " union all select fkey || fvalue from t_monitor_cage_switch union all select ftenantid || fquota from t_monitor_cage_quota) s");
    }
}
