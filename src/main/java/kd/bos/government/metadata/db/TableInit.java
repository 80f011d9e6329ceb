/*
 * Creates the T_MONITOR_ tables on first run, with their primary keys, indexes and seed rows, and
 * on later runs adds the columns or indexes that existing copies of some of those tables lack.
 * initMonitorTable first takes a distributed lock on the path from getPath. It then loads the JDBC
 * driver and opens one Connection and one Statement from the DBConfig url and credentials. Next it
 * works through a fixed series of per-table blocks, each of which checks KSQL_USERTABLES before
 * issuing DDL. Each block catches and logs its own failure through recordLog so the later blocks
 * still run, while driver loading, connecting and the closing FTYPE column step reach the outer
 * handler, which logs and throws KDException.
 */
package kd.bos.government.metadata.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsExcludeSyncContext;

/**
 * Holds only static members and keeps no state between calls, so every call to initMonitorTable
 * rechecks the database catalog from scratch rather than remembering earlier runs.
 */
public class TableInit {

    /**
     * The single logger for the class, written to only through recordLog, so every per-table
     * failure and the outer failure land in the same log category.
     */
    private static final Log logger = LogFactory.getLog(TableInit.class);

    /**
     * Returns false without touching the database when the lock is not obtained. Returns true once
     * every block has run, even if some blocks caught and logged errors, so true does not mean
     * every table is complete. Throws KDException when the driver class cannot be loaded, the
     * connection cannot be opened, or the final FTYPE step raises SQLException. dbConfig must
     * supply what DBHelper.getDbUrl needs plus a user name and password.
     */
    public static boolean initMonitorTable(DBConfig dbConfig) {

        // Every call builds its lock from the same fixed path, so concurrent calls of
        // initMonitorTable contend for one lock and only the holder runs the DDL below.
        DLock dLock=DLock.create(getPath());

        try {
            // When tryLock reports false the method returns false at once and issues no SQL. The
            // finally block at the end still runs dLock.unlock() on this early return, as it does
            // on every other exit.
            if(!dLock.tryLock()){
                return false;
            }
            // Loads the driver class by name before DriverManager is asked for a connection; if
            // the class is absent the ClassNotFoundException goes to the outer catch and becomes a
            // KDException.
            Class.forName("kd.bos.ksql.shell.Driver");
            // Both contexts are set up after the driver loads and before the connection opens;
            // neither result is kept in a variable, and nothing later in the method refers to
            // them.
            DtsExcludeSyncContext.create();
            RequestContext.create(true);
            // The JDBC url comes from DBHelper using the same dbConfig whose user name and
            // password are passed to getConnection on the next line.
            String url = DBHelper.getDbUrl(dbConfig);
            // One Connection and one Statement serve every block. Try-with-resources closes the
            // Statement and then the Connection on any exit from this block, before the outer
            // catch and finally run. Every query below reuses this Statement, and JDBC closes a
            // Statement's open ResultSet when it runs another statement, so each existence result
            // is read with next() before any DDL.
            try (Connection connection = DriverManager.getConnection(url, dbConfig.getUserName(), dbConfig.getPassword());
                 Statement statement = connection.createStatement()) {
                // Each table gets its own try/catch so that a failure on one table is logged and
                // the loop of blocks carries on; the blocks share no variables, so their relative
                // order matters only for the shared Statement and for the final FTYPE step that
                // needs T_MONITOR_LOGEXPORT_TASK.
                try {
                    // The pattern every block repeats: a row back from KSQL_USERTABLES for the
                    // upper-case table name means the table exists, and an empty result means it
                    // must be created. The check looks only at the table, not at its key, indexes
                    // or seed rows.
                    ResultSet rsMetaApi = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_API_METADATA'");
                    if (!rsMetaApi.next()) {
                        String creatTableApiMetadata = "CREATE TABLE T_MONITOR_API_METADATA (\n" +
                                "FID         BIGINT NOT NULL,\n" +
                                "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FAPPID       VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                                "FAPINAME        VARCHAR(300) NOT NULL DEFAULT ' ',\n" +
                                "FTYPE      VARCHAR(10) NOT NULL DEFAULT ' ',\n" +
                                "FUPDATETIME DATETIME NOT NULL,\n" +
                                "FDESC      VARCHAR(1000) DEFAULT ' '\n" +
                                ");";
                        // Steps run in order: create the table, then call P_ALTERPK with the key
                        // name, table name and FID column, then create indexes. Autocommit is the
                        // JDBC default and none of this is wrapped in a transaction, so if a later
                        // step fails the table still exists and the next run takes the else
                        // branch, which does not redo the key or the FAPINAME index.
                        statement.execute(creatTableApiMetadata);
                        String primaryKey = "EXEC P_ALTERPK 'PK_MONITOR_API_METADATA', 'T_MONITOR_API_METADATA', 'FID', '1'";
                        statement.execute(primaryKey);
                        // 给API接口表添加索引
                        String indexSql = "CREATE INDEX IDX_MONITOR_METADATA_NAME ON T_MONITOR_API_METADATA ( FAPINAME )";
                        // Two non-unique indexes, one on FAPINAME and one on FCLUSTERNAME, so
                        // duplicate API names and cluster names are allowed; the FCLUSTERNAME
                        // index uses the same name that the else branch below checks for.
                        statement.execute(indexSql);
                        statement.execute("CREATE INDEX IDX_MONITOR_METADATA_CLUSTERNAME ON T_MONITOR_API_METADATA ( FCLUSTERNAME )");
                    }else{
                        // 给集群名字段添加索引
                        String indexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_MONITOR_METADATA_CLUSTERNAME') CREATE INDEX IDX_MONITOR_METADATA_CLUSTERNAME ON T_MONITOR_API_METADATA ( FCLUSTERNAME );";
                        statement.execute(indexSql);

                        // Column upgrade: when KSQL_USERCOLUMNS has no FDESC row for this table,
                        // the column is added as VARCHAR(1000) with no default, so rows already in
                        // the table get null FDESC, whereas a freshly created table defaults it to
                        // a single space.
                        String addApiMetaDataColumn = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_MONITOR_API_METADATA' AND KSQL_COL_NAME ='FDESC'";
                        // This ResultSet is closed by its own try-with-resources before the ALTER
                        // runs on the same Statement; if the ALTER throws, the exception goes to
                        // this block's catch.
                        try(ResultSet rs = statement.executeQuery(addApiMetaDataColumn)){
                            if(!rs.next()){
                                statement.execute("ALTER TABLE T_MONITOR_API_METADATA ADD FDESC VARCHAR(1000)");
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Logs with the table name in the message and moves on; the method does not
                    // remember this failure, so it can still return true.
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_api_metadata init error:", ex);
                }

                try {
                    // Same create-if-absent flow as above, with FTIMEOUT defaulting to 0 and a
                    // single non-unique index on FAPINAME; there is no else branch, so an existing
                    // table is never altered here.
                    ResultSet rsRpcConfig = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_RPC_CONFIG'");
                    if (!rsRpcConfig.next()) {
                        String creatTableRpcConfig = "CREATE TABLE T_MONITOR_RPC_CONFIG (\n" +
                                "FID         BIGINT NOT NULL,\n" +
                                "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FAPPID       VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                                "FAPINAME        VARCHAR(300) NOT NULL DEFAULT ' ',\n" +
                                "FTIMEOUT      INT NOT NULL DEFAULT 0,\n" +
                                "FUPDATETIME DATETIME NOT NULL\n" +
                                ");";
                        statement.execute(creatTableRpcConfig);
                        String primaryKey = "EXEC P_ALTERPK 'PK_MONITOR_RPC_CONFIG', 'T_MONITOR_RPC_CONFIG', 'FID', '1'";
                        statement.execute(primaryKey);
                        // 给RPC配置表添加索引
                        String indexSql = "CREATE INDEX IDX_MONITOR_RPC_NAME ON T_MONITOR_RPC_CONFIG ( FAPINAME )";
                        // Non-unique index, so several rows may share one FAPINAME, for example
                        // the same API name under different FCLUSTERNAME or FAPPID values.
                        statement.execute(indexSql);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_rpc_config init error:", ex);
                }

                try {
                    // Create-only block: an existing T_MONITOR_GOVERN_CONFIG is left as it is,
                    // with no column checks.
                    ResultSet rsGovConfig = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_GOVERN_CONFIG'");
                    if (!rsGovConfig.next()) {
                        String creatTableGovConfig = "CREATE TABLE T_MONITOR_GOVERN_CONFIG (\n" +
                                "FID         BIGINT NOT NULL,\n" +
                                "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FGOVKEY       VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                                "FGOVVALUE        VARCHAR(300) NOT NULL DEFAULT ' ',\n" +
                                "FUPDATETIME DATETIME NOT NULL\n" +
                                ");";
                        statement.execute(creatTableGovConfig);
                        String primaryKey = "EXEC P_ALTERPK 'PK_MONITOR_GOVERN_CONFIG', 'T_MONITOR_GOVERN_CONFIG', 'FID', '1'";
                        statement.execute(primaryKey);
                        // 给配置表添加索引
                        String indexSql = "CREATE INDEX IDX_MONITOR_GOVERN_CONFIG ON T_MONITOR_GOVERN_CONFIG ( FGOVKEY )";
                        // Indexes FGOVKEY without a unique constraint, so duplicate keys are
                        // accepted by the database and callers must handle several rows per key.
                        statement.execute(indexSql);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_govern_config init error:", ex);
                }

                try {
                    // Create-only block for the rule table; FTYPE is VARCHAR(20) here, wider than
                    // the VARCHAR(10) FTYPE of T_MONITOR_API_METADATA.
                    ResultSet rsArmorRole = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_ARMOR_RULE'");
                    if (!rsArmorRole.next()) {
                        String creatTableArmorRule = "CREATE TABLE T_MONITOR_ARMOR_RULE (\n" +
                                "FID         BIGINT NOT NULL,\n" +
                                "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FTYPE       VARCHAR(20) NOT NULL DEFAULT ' ',\n" +
                                "FKEY       VARCHAR(300) NOT NULL DEFAULT ' ',\n" +
                                "FVALUE        VARCHAR(500) NOT NULL DEFAULT ' ',\n" +
                                "FUPDATETIME DATETIME NOT NULL\n" +
                                ");";
                        statement.execute(creatTableArmorRule);
                        String primaryKey = "EXEC P_ALTERPK 'PK_MONITOR_ARMOR_RULE', 'T_MONITOR_ARMOR_RULE', 'FID', '1'";
                        statement.execute(primaryKey);
                        // 给规则表添加索引
                        String indexSql = "CREATE INDEX IDX_MONITOR_ARMOR_RULE ON T_MONITOR_ARMOR_RULE ( FKEY )";
                        // Non-unique index on FKEY, the VARCHAR(300) column; FVALUE is not
                        // indexed.
                        statement.execute(indexSql);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_armor_rule init error:", ex);
                }

                try {
                    // Unlike the BIGINT keys of most tables, FID here is VARCHAR(100), so callers
                    // supply string identifiers. The block creates the key but no secondary index,
                    // so lookups by FUSERNAME scan the table.
                    ResultSet rsUser = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_USER'");
                    if (!rsUser.next()) {
                        String createTableUser = "CREATE TABLE T_MONITOR_USER (\n" +
                                "FID              VARCHAR(100) NOT NULL,\n" +
                                "FUSERNAME        VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FUSERPASSWORD    VARCHAR(256)  NOT NULL DEFAULT ' ',\n" +
                                "FUSERSOURCE      VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FUSERROLE        VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FUSERDESCRIPTION VARCHAR(100) DEFAULT ' ',\n" +
                                "FEXPIREDATE      VARCHAR(100) DEFAULT ' '\n" +
                                ");";
                        // FUSERPASSWORD is VARCHAR(256) and FEXPIREDATE is stored as VARCHAR(100)
                        // rather than DATETIME, so any expiry comparison depends on how callers
                        // format that text.
                        statement.execute(createTableUser);
                        String primaryKey = "EXEC P_ALTERPK 'PK_MONITOR_USER', 'T_MONITOR_USER', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_user init error:", ex);
                }
                try {
                    // Create-only block with a VARCHAR FID; FROLERESOURCE is an NCLOB that is NOT
                    // NULL with a default of a single space.
                    ResultSet rsRole = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_ROLE'");
                    if (!rsRole.next()) {
                        String createTableRole = "CREATE TABLE T_MONITOR_ROLE (\n" +
                                "FID              VARCHAR(100) NOT NULL,\n" +
                                "FROLENAME        VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FROLERESOURCE    NCLOB NOT NULL DEFAULT ' ',\n" +
                                "FROLEDESCRIPTION VARCHAR(100) DEFAULT ' '\n" +
                                ");";
                        statement.execute(createTableRole);
                        String primaryKey = "EXEC P_ALTERPK 'PK_MONITOR_ROLE', 'T_MONITOR_ROLE', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_role init error:", ex);
                }
                // One formatter serves the two seeding blocks below; the pattern yields text such
                // as the 19-character form yyyy-MM-dd HH:mm:ss, which is placed inside the JDBC
                // {ts'...'} timestamp escape, and it formats in the JVM default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // Besides creating the table, this block seeds one row, and that seed happens
                    // only in the create branch, so a table that already exists never has its row
                    // restored here.
                    ResultSet rsCageSwitch = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_CAGE_SWITCH'");
                    if (!rsCageSwitch.next()) {
                        String createTableCageSwitch = "CREATE TABLE T_MONITOR_CAGE_SWITCH (\n" +
                                "FID              VARCHAR(100) NOT NULL,\n" +
                                "FKEY        VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FVALUE    NCLOB NOT NULL DEFAULT ' ',\n" +
                                "FDESCRIPTION VARCHAR(100) DEFAULT ' ',\n" +
                                "FUPDATETIME DATETIME NOT NULL \n" +
                                ");";
                        statement.execute(createTableCageSwitch);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_CAGE_SWITCH', 'T_MONITOR_CAGE_SWITCH', 'FID', '1'";
                        statement.execute(primaryKey);
                        // The unique index on FKEY allows one row per key, so the seeded
                        // 'cageSwitch' row is the only row with that key, and any later insert
                        // with that key fails.
                        String indexSql = "CREATE UNIQUE INDEX IDX_MONITOR_CAGE_SWITCH ON T_MONITOR_CAGE_SWITCH ( FKEY )";
                        statement.execute(indexSql);
                        String date = sdf.format(new Date());
                        // A positional INSERT with no column list, so the values map to the
                        // declared column order: FID '1', FKEY 'cageSwitch', FVALUE 'OFF',
                        // FDESCRIPTION '', FUPDATETIME the {ts} time. Adding or reordering columns
                        // in the CREATE above changes that mapping.
                        StringBuffer sqlInitData = new StringBuffer("INSERT INTO T_MONITOR_CAGE_SWITCH VALUES('1','cageSwitch','OFF','',{ts'")
                                .append(date)
                                .append("'})");
                        // If this insert fails, the table and its unique index stay in place, and
                        // later runs see the table and skip seeding, leaving it with no row.
                        statement.execute(sqlInitData.toString());
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_cage_switch init error:", ex);
                }
                try {
                    // Creates the quota table with a unique index on FTENANTID and seeds one
                    // default row; FQUOTA is text in VARCHAR(6) with default '0', not a number.
                    ResultSet rsCageQuota = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_CAGE_QUOTA'");
                    if (!rsCageQuota.next()) {
                        String createTableCageQuota = "CREATE TABLE T_MONITOR_CAGE_QUOTA (\n" +
                                "FID         BIGINT NOT NULL,\n" +
                                "FTENANTID        VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FQUOTA      VARCHAR(6) NOT NULL DEFAULT '0',\n" +
                                "FUPDATETIME DATETIME  NOT  NULL,\n" +
                                "FTYPE        VARCHAR(6) DEFAULT 'CPU'\n" +
                                ");";
                        statement.execute(createTableCageQuota);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_CAGE_QUOTA', 'T_MONITOR_CAGE_QUOTA', 'FID', '1'";
                        statement.execute(primaryKey);
                        // The unique index on FTENANTID allows one quota row per tenant id,
                        // including the seeded 'default' id.
                        String indexSql = "CREATE UNIQUE INDEX IDX_MONITOR_CAGE_QUOTA ON T_MONITOR_CAGE_QUOTA ( FTENANTID )";
                        statement.execute(indexSql);
                        String date = sdf.format(new Date());
                        // Positional insert following the column order: FID -1, FTENANTID
                        // 'default', FQUOTA '80', FUPDATETIME from the {ts} escape, FTYPE 'CPU'.
                        // The negative FID keeps the seed row apart from positive ids.
                        StringBuffer sqlInitData = new StringBuffer("INSERT INTO T_MONITOR_CAGE_QUOTA  VALUES(-1,'default','80',{ts'")
                                .append(date)
                                .append("'},'CPU')");
                        statement.execute(sqlInitData.toString());
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_cage_quota init error:", ex);
                }
                try {
                    // The create branch makes the operation-log table; the else branch runs on
                    // every call where the table already exists.
                    ResultSet rsOpLog = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_OPLOG'");
                    if (!rsOpLog.next()) {
                        String createTableOpLog = "CREATE TABLE T_MONITOR_OPLOG (\n" +
                                "FID          BIGINT       NOT NULL,\n" +
                                "FUSERNAME    VARCHAR(36)  NOT NULL DEFAULT ' ',\n" +
                                "FOPTIME      DATETIME     NOT NULL,\n" +
                                "FCLIENTIP    VARCHAR(45)  NOT NULL DEFAULT ' ',\n" +
                                "FOPTYPE      VARCHAR(45)  NOT NULL DEFAULT ' ',\n" +
                                "FOPOBJ       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FDESCRIPTION VARCHAR(600) NOT NULL DEFAULT ' '\n" +
                                ");";
                        statement.execute(createTableOpLog);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_OPLOG', 'T_MONITOR_OPLOG', 'FID', '1'";
                        statement.execute(primaryKey);
                    } else {
                        // Calls p_AlterColumn on FDESCRIPTION each time the table exists, giving
                        // VARCHAR(600) and NOT NULL. In the SQL text the final argument ''' '''
                        // uses doubled quotes to pass the quoted literal ' ', the same
                        // single-space default used in the CREATE.
                        String modifyFdescription = "EXEC p_AlterColumn 'T_MONITOR_OPLOG', 'FDESCRIPTION', 'VARCHAR(600)', 'NOT NULL', '0100', ''' ''';";
                        statement.execute(modifyFdescription);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_oplog init error:", ex);
                }
                try {
                    // Creates T_MONITOR_CONFIG with a three-column unique key, or upgrades an
                    // existing one by adding FCLUSTERNAME, FISSHOW and FUPDATETIME in that order.
                    ResultSet rsOpConfig = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_CONFIG'");
                    if (!rsOpConfig.next()) {
                        String createTableConfig = "CREATE TABLE T_MONITOR_CONFIG (\n" +
                                "FID          BIGINT       NOT NULL,\n" +
                                "FCLUSTERNAME         VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                                "FKEY         VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FVALUE       VARCHAR(300) NOT NULL DEFAULT ' ',\n" +
                                "FMODULE      VARCHAR(40)  NOT NULL DEFAULT ' ',\n" +
                                "FVERSION     INT          NOT NULL DEFAULT 0,\n" +
                                "FISSHOW     INT           NOT NULL DEFAULT 0,\n" +
                                "FDESCRIPTION VARCHAR(300) NOT NULL DEFAULT ' ',\n" +
                                "FUPDATETIME DATETIME \n"+
                                ");";
                        statement.execute(createTableConfig);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_CONFIG', 'T_MONITOR_CONFIG', 'FID', '1'";
                        statement.execute(primaryKey);
                        // Unique over the combination, so (FCLUSTERNAME, FMODULE, FKEY) identifies
                        // one row; for example cluster 'a', module 'm', key 'k' can appear once,
                        // but the same module and key may repeat under another cluster.
                        String indexSql = "CREATE UNIQUE INDEX IDX_MONITOR_CONFIG_KEY_NAME ON T_MONITOR_CONFIG ( FCLUSTERNAME,FMODULE,FKEY )";
                        statement.execute(indexSql);
                    } else {
                        // These three catalog queries are built up front but run one at a time,
                        // each in its own try-with-resources, so each ResultSet closes before the
                        // ALTER that follows it.
                        String addFClustername = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_MONITOR_CONFIG' AND KSQL_COL_NAME ='FCLUSTERNAME'";
                        String addFIsShow = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_MONITOR_CONFIG' AND KSQL_COL_NAME ='FISSHOW'";
                        String addFUpdateTime = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_MONITOR_CONFIG' AND KSQL_COL_NAME ='FUPDATETIME'";
                        try(ResultSet rs = statement.executeQuery(addFClustername)){
                            if(!rs.next()){
                                // Rows already present receive ' ' for the new FCLUSTERNAME, so
                                // the unique index on the next lines succeeds only if no two
                                // existing rows share FMODULE and FKEY. If it throws, control
                                // jumps to this block's catch and the FISSHOW and FUPDATETIME
                                // checks are not reached on this run.
                                statement.execute("ALTER TABLE T_MONITOR_CONFIG ADD FCLUSTERNAME VARCHAR(50) NOT NULL DEFAULT ' '");
                                String indexSql = "CREATE UNIQUE INDEX IDX_MONITOR_CONFIG_KEY_NAME ON T_MONITOR_CONFIG ( FCLUSTERNAME,FMODULE,FKEY )";
                                statement.execute(indexSql);
                            }
                        }
                        try(ResultSet rs = statement.executeQuery(addFIsShow)){
                            if(!rs.next()){
                                // Added NOT NULL with default 0, so existing rows read 0 for
                                // FISSHOW.
                                statement.execute("ALTER TABLE T_MONITOR_CONFIG ADD FISSHOW INT NOT NULL DEFAULT 0");
                            }
                        }
                        try(ResultSet rs = statement.executeQuery(addFUpdateTime)){
                            if(!rs.next()){
                                // Added with no NOT NULL and no default, matching the nullable
                                // FUPDATETIME in the CREATE above, so existing rows hold null.
                                statement.execute("ALTER TABLE T_MONITOR_CONFIG ADD FUPDATETIME DATETIME");
                            }
                        }
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_config init error:", ex);
                }

                try {
                    // Create-only block; FMETRICS, FACTIONS and FEXTJSON are NOT NULL NCLOB
                    // columns defaulting to a single space, and FENABLEACTION and FISADDMETRICS
                    // are CHAR(1).
                    ResultSet rsAlarmConfig = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_ALARM_CONFIG'");
                    if (!rsAlarmConfig.next()) {
                        String createTableAlarmConfig = "CREATE TABLE T_MONITOR_ALARM_CONFIG (\n" +
                                "FID BIGINT NOT NULL,\n" +
                                "FNAME  VARCHAR(50)  NOT NULL DEFAULT ' ',\n" +
                                "FDES  VARCHAR(50)  DEFAULT ' ',\n" +
                                "FENABLEACTION CHAR(1) NOT NULL DEFAULT ' ',\n" +
                                "FISADDMETRICS CHAR(1) NOT NULL DEFAULT ' ',\n" +
                                "FMETRICS NCLOB NOT NULL DEFAULT ' ',\n" +
                                "FACTIONS NCLOB NOT NULL DEFAULT ' ',\n" +
                                "FUPDATEUSER  VARCHAR(50)  NOT NULL DEFAULT ' ',\n" +
                                "FUPDATETIME DATETIME NOT NULL,\n" +
                                "FEXTJSON NCLOB NOT NULL DEFAULT ' '\n" +
                                ");";
                        statement.execute(createTableAlarmConfig);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_ALARM_CONFIG', 'T_MONITOR_ALARM_CONFIG', 'FID', '1'";
                        statement.execute(primaryKey);
                        // Unique on FNAME, so each alarm configuration name can appear once.
                        String indexSql = "CREATE UNIQUE INDEX IDX_T_MONITOR_ALARM_CONFIG_FNAME ON T_MONITOR_ALARM_CONFIG ( FNAME )";
                        statement.execute(indexSql);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_alarm_config init error:", ex);
                }

                try {
                    // Create-only block; FIP, FALARMID, FALARMNAME, FMETRICNAME, FSTARTTIME and
                    // FLASTTIME have no default, so inserts must supply them, while FRESTORETIME
                    // may stay null.
                    ResultSet rsAlarmRecord = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_ALARM_RECORD'");
                    if (!rsAlarmRecord.next()) {
                        String createTableAlarmRecord = "CREATE TABLE T_MONITOR_ALARM_RECORD (\n" +
                                "FID BIGINT NOT NULL,\n" +
                                "FAPPNAME VARCHAR(50)  NOT NULL DEFAULT ' ',\n" +
                                "FIP VARCHAR(50)  NOT NULL,\n" +
                                "FALARMID BIGINT NOT NULL,\n" +
                                "FALARMNAME VARCHAR(50)  NOT NULL,\n" +
                                "FLEVEL VARCHAR(20)  NOT NULL DEFAULT ' ',\n" +
                                "FMETRICNAME VARCHAR(50)  NOT NULL,\n" +
                                "FSTATE VARCHAR(20)  NOT NULL DEFAULT ' ',\n" +
                                "FALARMMSG VARCHAR(500) NOT NULL DEFAULT ' ',\n" +
                                "FSTARTTIME DATETIME NOT NULL,\n" +
                                "FLASTTIME DATETIME NOT NULL,\n" +
                                "FTOTALNUMBER INT NOT NULL DEFAULT 0,\n" +
                                "FDURATION INT NOT NULL DEFAULT 0,\n" +
                                "FRESTORETIME DATETIME,\n" +
                                "FEXTJSON NCLOB NOT NULL DEFAULT ' '\n" +
                                ");";
                        statement.execute(createTableAlarmRecord);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_ALARM_RECORD', 'T_MONITOR_ALARM_RECORD', 'FID', '1'";
                        statement.execute(primaryKey);
                        // The unique index over (FIP, FALARMNAME, FMETRICNAME) allows one record
                        // per IP, alarm and metric; a second insert for the same three values
                        // fails, so callers must update the existing row instead.
                        String indexSql = "CREATE UNIQUE INDEX IDX_T_MONITOR_ALARM_RECORD_IAM ON T_MONITOR_ALARM_RECORD ( FIP,FALARMNAME,FMETRICNAME )";
                        statement.execute(indexSql);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_alarm_record init error:", ex);
                }


                try {
                    // Create-only block; FLOCK_TIMEOUT defaults to 1800 and the CHAR(1) flags
                    // FTIMEOUT_KILL_SQL and FSINGLE_USER_LIMIT_1 default to '0', while
                    // FCONCURRENCY, FSLOW_TIME and FDUPLICATE_WINDOW_TIME may be null.
                    ResultSet rsRateLimitScene = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_RATELIMITER_SCENE'");
                    if (!rsRateLimitScene.next()) {
                        String createTableRateLimitScene = "CREATE TABLE T_MONITOR_RATELIMITER_SCENE (\n" +
                                "FID BIGINT NOT NULL,\n" +
                                "FSCENE_NAME VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FSCENE_CODE VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FSCENE_TYPE VARCHAR(10) NOT NULL DEFAULT ' ',\n" +
                                "FLIMIT_TYPE CHAR(1) NOT NULL DEFAULT ' ',\n" +
                                "FRANGE CHAR(1) NOT NULL DEFAULT ' ',\n" +
                                "FTENANT_ISOLATION CHAR(1) NOT NULL DEFAULT ' ',\n" +
                                "FCONCURRENCY BIGINT,\n" +
                                "FLOCK_TIMEOUT BIGINT NOT NULL DEFAULT 1800,\n" +
                                "FTIMEOUT_KILL_SQL CHAR(1) NOT NULL DEFAULT '0',\n" +
                                "FSINGLE_USER_LIMIT_1 CHAR(1) NOT NULL DEFAULT '0',\n" +
                                "FSLOW_TIME BIGINT,\n" +
                                "FDUPLICATE_WINDOW_TIME BIGINT,\n" +
                                "FLIMIT_ENABLE CHAR(1) NOT NULL DEFAULT ' ',\n" +
                                "FCREATED DATETIME NOT NULL,\n" +
                                "FUPDATED DATETIME \n" +
                                ");";
                        statement.execute(createTableRateLimitScene);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_RATELIMITER_SCENE', 'T_MONITOR_RATELIMITER_SCENE', 'FID', '1'";
                        statement.execute(primaryKey);
                        // Unique on FSCENE_CODE, so each scene code maps to one row, while
                        // FSCENE_NAME may repeat.
                        String indexSql = "CREATE UNIQUE INDEX IDX_T_MONITOR_RATELIMITER ON T_MONITOR_RATELIMITER_SCENE ( FSCENE_CODE )";
                        statement.execute(indexSql);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_ratelimiter_scene error:", ex);
                }


                try {
                    // Create-only block with a key but no secondary index; FCREATETIME is required
                    // on insert, while FUPDATETIME and the NCLOB FFILESOURCE may be null.
                    ResultSet rsFlameGraph = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_FLAMEGRAPH'");
                    if (!rsFlameGraph.next()) {
                        String createTableFlameGraph = "CREATE TABLE T_MONITOR_FLAMEGRAPH (\n" +
                                "FID         BIGINT NOT NULL,\n" +
                                "FEVENT       VARCHAR(20) NOT NULL DEFAULT ' ',\n" +
                                "FAPPNAME       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FINSTANCEID       VARCHAR(50) NOT NULL DEFAULT ' ',\n" +
                                "FREMARK       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FCREATORUSER       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FTASKSTATUS       VARCHAR(20) NOT NULL DEFAULT ' ',\n" +
                                "FERRORMSG       VARCHAR(200) NOT NULL DEFAULT ' ',\n" +
                                "FFLAMEGRAPHID       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FFILESOURCE    NCLOB DEFAULT ' ', \n" +
                                "FSAMPLETIMESECONDS      INT NOT NULL DEFAULT 0,\n" +
                                "FCREATETIME DATETIME NOT NULL,\n" +
                                "FUPDATETIME DATETIME \n"+
                                ");";
                        statement.execute(createTableFlameGraph);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_FLAMEGRAPH', 'T_MONITOR_FLAMEGRAPH', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_flamegraph init error:", ex);
                }

                try {
                    // Create-only block; every column except FID and the two DATETIME columns has
                    // a default, so inserts must supply FID, FCREATETIME and FUPDATETIME.
                    ResultSet rsFlameConfig = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_FLAMECONFIG'");
                    if (!rsFlameConfig.next()) {
                        String createTableFlameConfig = "CREATE TABLE T_MONITOR_FLAMECONFIG (\n" +
                                "FID         BIGINT NOT NULL,\n" +
                                "FMAXSTOREDAYS      INT NOT NULL DEFAULT 0,\n" +
                                "FMAXSAMPLETIMESECONDS      INT NOT NULL DEFAULT 0,\n" +
                                "FCREATORUSER       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FCREATETIME DATETIME NOT NULL,\n" +
                                "FUPDATEUSER       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FUPDATETIME DATETIME NOT NULL \n"+
                                ");";
                        statement.execute(createTableFlameConfig);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_FLAMECONFIG', 'T_MONITOR_FLAMECONFIG', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_flameconfig init error:", ex);
                }



                try {
                    // Create-only block with a VARCHAR FID; most columns are explicitly NULL-able,
                    // and FHOME is an INT that defaults to 0.
                    ResultSet rsDashboard = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_DASHBOARD'");
                    if (!rsDashboard.next()) {
                        String createTableDashboard = "CREATE TABLE T_MONITOR_DASHBOARD (\n" +
                                "FID            VARCHAR(100) NOT NULL,\n" +
                                "FTITLE         VARCHAR(200) NULL,\n" +
                                "FBGIMG         VARCHAR(100) NULL,\n" +
                                "FHOME          INT NOT NULL DEFAULT 0,\n" +
                                "FLAYOUT        NCLOB NULL,\n" +
                                "FWIDGETS       VARCHAR(500) NULL,\n" +
                                "FREMARK        VARCHAR(500) NULL,\n" +
                                "FCREATED       DATETIME NOT NULL,\n" +
                                "FUPDATED       DATETIME NOT NULL,\n" +
                                "FSTYLE         VARCHAR(200) NULL\n" +
                                ");";
                        statement.execute(createTableDashboard);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_DASHBOARD', 'T_MONITOR_DASHBOARD', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_dashboard init error:", ex);
                }

                try {
                    // Has the same key and FHOME/FLAYOUT columns as T_MONITOR_DASHBOARD but keeps
                    // FLEVEL and a wider FSTYLE instead of FBGIMG and FWIDGETS, and it is created
                    // independently of it.
                    ResultSet rsComicDashboard = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_COSMICEYE_DASHBOARD'");
                    if (!rsComicDashboard.next()) {
                        String createTableComicDashboard = "CREATE TABLE T_MONITOR_COSMICEYE_DASHBOARD (\n" +
                                "FID            VARCHAR(100) NOT NULL,\n" +
                                "FTITLE         VARCHAR(200) NULL,\n" +
                                "FLEVEL         VARCHAR(100) NULL,\n" +
                                "FHOME          INT NOT NULL DEFAULT 0,\n" +
                                "FLAYOUT        NCLOB NULL,\n" +
                                "FREMARK        VARCHAR(500) NULL,\n" +
                                "FSTYLE         VARCHAR(500) NULL,\n" +
                                "FCREATED       DATETIME NOT NULL,\n" +
                                "FUPDATED       DATETIME NOT NULL\n" +
                                ");";
                        statement.execute(createTableComicDashboard);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_COSMICEYE_DASHBOARD', 'T_MONITOR_COSMICEYE_DASHBOARD', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_cosmiceye_dashboard init error:", ex);
                }

                try {
                    // Create-only block; FPARAMS is NCLOB while FMETRICS is VARCHAR(500), and
                    // FUSED defaults to 0.
                    ResultSet rsWidgets = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_WIDGETS'");
                    if (!rsWidgets.next()) {
                        String createTableWidgets = "CREATE TABLE T_MONITOR_WIDGETS (\n" +
                                "FID            VARCHAR(100) NOT NULL,\n" +
                                "FTITLE         VARCHAR(200) NULL,\n" +
                                "FTIPS          VARCHAR(500) NULL,\n" +
                                "FMETRICS       VARCHAR(500) NULL,\n" +
                                "FPARAMS        NCLOB NULL,\n" +
                                "FUSED          INT NOT NULL DEFAULT 0,\n" +
                                "FCHARTNAME     VARCHAR(100) NULL,\n" +
                                "FCHARTTYPE     VARCHAR(100) NULL,\n" +
                                "FCREATED       DATETIME NOT NULL,\n" +
                                "FUPDATED       DATETIME NOT NULL\n" +
                                ");";
                        statement.execute(createTableWidgets);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_WIDGETS', 'T_MONITOR_WIDGETS', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_widgets init error:", ex);
                }

                try {
                    // Like the widgets table but with FMETRICS as NCLOB and an extra FVALUETYPE
                    // column; FUSED defaults to 0.
                    ResultSet rsCosmicWidgets = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_COSMICEYE_WIDGETS'");
                    if (!rsCosmicWidgets.next()) {
                        String createTableCosmicWidgets = "CREATE TABLE T_MONITOR_COSMICEYE_WIDGETS (\n" +
                                "FID            VARCHAR(100) NOT NULL,\n" +
                                "FTITLE         VARCHAR(200) NULL,\n" +
                                "FMETRICS       NCLOB NULL,\n" +
                                "FUSED          INT NOT NULL DEFAULT 0,\n" +
                                "FCHARTNAME     VARCHAR(100) NULL,\n" +
                                "FCHARTTYPE     VARCHAR(100) NULL,\n" +
                                "FVALUETYPE     VARCHAR(100) NULL,\n" +
                                "FCREATED       DATETIME NOT NULL,\n" +
                                "FUPDATED       DATETIME NOT NULL\n" +
                                ");";
                        statement.execute(createTableCosmicWidgets);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_COSMICEYE_WIDGETS', 'T_MONITOR_COSMICEYE_WIDGETS', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_cosmiceye_widgets init error:", ex);
                }

                try {
                    // Link table with columns FOWNER, FDASHBOARD and FSORT. No unique index, so
                    // the same owner and dashboard pair can appear more than once, and FSORT
                    // defaults to 0.
                    ResultSet rsDashboardRelation = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_DASHBOARD_RELATION'");
                    if (!rsDashboardRelation.next()) {
                        String createDashboardRelation = "CREATE TABLE T_MONITOR_DASHBOARD_RELATION (\n" +
                                "FID            VARCHAR(100) NOT NULL,\n" +
                                "FOWNER         VARCHAR(200) NULL,\n" +
                                "FDASHBOARD     VARCHAR(100) NULL,\n" +
                                "FSORT          INT NOT NULL DEFAULT 0\n" +
                                ");";
                        statement.execute(createDashboardRelation);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_DASHBOARD_RELATION', 'T_MONITOR_DASHBOARD_RELATION', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_dashboard_relation init error:", ex);
                }

                try {
                    // Same layout as T_MONITOR_DASHBOARD_RELATION, kept as a separate table and
                    // created in its own block.
                    ResultSet rsComicRelation = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_COSMICEYE_RELATION'");
                    if (!rsComicRelation.next()) {
                        String createComicDashboardRelation = "CREATE TABLE T_MONITOR_COSMICEYE_RELATION (\n" +
                                "FID            VARCHAR(100) NOT NULL,\n" +
                                "FOWNER         VARCHAR(200) NULL,\n" +
                                "FDASHBOARD     VARCHAR(100) NULL,\n" +
                                "FSORT          INT NOT NULL DEFAULT 0\n" +
                                ");";
                        statement.execute(createComicDashboardRelation);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_COSMICEYE_RELATION', 'T_MONITOR_COSMICEYE_RELATION', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_cosmiceye_relation init error:", ex);
                }

                try {
                    // Create-only block in which every column except FDBVERSION and FEXTFIELD is
                    // NOT NULL, and FUPDATEUSER defaults to a single space.
                    ResultSet rsMonitorDB = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_MONITOR_DB'");
                    if(!rsMonitorDB.next()){
                        String createMonitorDB = "CREATE TABLE T_MONITOR_MONITOR_DB (\n" +
                                "FID            VARCHAR(100) NOT NULL,\n" +
                                "FDBTYPE        VARCHAR(100) NOT NULL,\n" +
                                "FDBNAME        VARCHAR(100) NOT NULL,\n" +
                                "FDBVERSION     VARCHAR(2000) DEFAULT ' ',\n" +
                                "FUSER          VARCHAR(100) NOT NULL,\n" +
                                "FPSD           VARCHAR(100) NOT NULL,\n" +
                                "FDBADDRESS     VARCHAR(100) NOT NULL,\n" +
                                "FUPDATEUSER    VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FEXTFIELD      VARCHAR(2000) DEFAULT ' ',\n"+
                                "FCREATED       DATETIME NOT NULL,\n" +
                                "FUPDATED       DATETIME NOT NULL\n" +
                                ");";
                        statement.execute(createMonitorDB);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_MONITOR_DB', 'T_MONITOR_MONITOR_DB', 'FID', '1'";
                        statement.execute(primaryKey);
                        // Unique over (FDBTYPE, FDBADDRESS), so one row per database type at one
                        // address; the same address under another FDBTYPE is allowed.
                        String indexSql = "CREATE UNIQUE INDEX IDX_T_MONITOR_MONITOR_DB ON T_MONITOR_MONITOR_DB (FDBTYPE,FDBADDRESS )";
                        statement.execute(indexSql);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_monitor_db init error:", ex);
                }

                try {
                    // Create-only block; FPATH, FTENANTID, FACCOUNTID and FLASTACCESSTIME have no
                    // default and must be given on insert.
                    ResultSet rsIllegalFilePathRecord = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_ILLEGALFILEPATH'");
                    if (!rsIllegalFilePathRecord.next()) {
                        String createTableIllegalFilePathRecord = "CREATE TABLE T_MONITOR_ILLEGALFILEPATH (\n" +
                                "FID BIGINT NOT NULL,\n" +
                                "FPATH VARCHAR(500)  NOT NULL,\n" +
                                "FTENANTID VARCHAR(100)  NOT NULL,\n" +
                                "FACCOUNTID VARCHAR(100)  NOT NULL,\n" +
                                "FLASTACCESSTIME DATETIME NOT NULL,\n" +
                                "FMSG VARCHAR(500) NOT NULL DEFAULT ' '\n" +
                                ");";
                        statement.execute(createTableIllegalFilePathRecord);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_ILLEGALFILEPATH', 'T_MONITOR_ILLEGALFILEPATH', 'FID', '1'";
                        statement.execute(primaryKey);
                        // The unique index over (FPATH, FTENANTID, FACCOUNTID) allows one record
                        // per path per tenant and account, so repeat accesses must update
                        // FLASTACCESSTIME on that row instead of inserting.
                        String indexSql = "CREATE UNIQUE INDEX IDX_T_MONITOR_ILLEGALFILEPATH_PTA ON T_MONITOR_ILLEGALFILEPATH ( FPATH,FTENANTID,FACCOUNTID )";
                        statement.execute(indexSql);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: t_monitor_illegalfilepath init error:", ex);
                }

                try {
                    // Create-only block keyed by BIGINT FID; FWEIGHT, FPRIORITY and FMAXQUEUESIZE
                    // default to 0 and there is no index on FRESOURCENAME or FACCOUNTID.
                    ResultSet rsMonitorConfig = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_MULTITENANT_TC'");
                    if (!rsMonitorConfig.next()) {
                        String createTableMultiTenantConfig = "CREATE TABLE T_MONITOR_MULTITENANT_TC (\n" +
                                "FID BIGINT NOT NULL,\n" +
                                "FRESOURCENAME  VARCHAR(50) DEFAULT ' ',\n" +
                                "FACCOUNTID  VARCHAR(50)  DEFAULT ' ',\n" +
                                "FWEIGHT INT NOT NULL DEFAULT 0,\n" +
                                "FPRIORITY INT NOT NULL DEFAULT 0,\n" +
                                "FMAXQUEUESIZE INT NOT NULL DEFAULT 0\n" +
                                ");";
                        statement.execute(createTableMultiTenantConfig);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_MULTITENANT_TC', 'T_MONITOR_MULTITENANT_TC', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: T_MONITOR_MULTITENANT_TC init error:", ex);
                }

                try {
                    // Holds FACCOUNTID with FWEIGHT and FPRIORITY only, without FRESOURCENAME or
                    // FMAXQUEUESIZE; no secondary index.
                    ResultSet rsTwpConfig = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_MULTITENANT_TWP'");
                    if (!rsTwpConfig.next()) {
                        String createTableDefaultMultiTenantConfig = "CREATE TABLE T_MONITOR_MULTITENANT_TWP (\n" +
                                "FID BIGINT NOT NULL,\n" +
                                "FACCOUNTID  VARCHAR(50)  DEFAULT ' ',\n" +
                                "FWEIGHT INT NOT NULL DEFAULT 0,\n" +
                                "FPRIORITY INT NOT NULL DEFAULT 0\n" +
                                ");";
                        statement.execute(createTableDefaultMultiTenantConfig);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_MULTITENANT_TWP', 'T_MONITOR_MULTITENANT_TWP', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: T_MONITOR_MULTITENANT_TWP init error:", ex);
                }

                try {
                    // Resource queue table with FRESOURCENAME, FMAXQUEUESIZE and FMINPROPORTION,
                    // the two INT columns defaulting to 0; no secondary index.
                    ResultSet rs =statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_MULTITENANT_RQC'");
                    if(!rs.next()){
                        String createTableResourceQueue = "CREATE TABLE T_MONITOR_MULTITENANT_RQC (\n" +
                                "FID BIGINT NOT NULL,\n" +
                                "FRESOURCENAME  VARCHAR(50) DEFAULT ' ',\n" +
                                "FMAXQUEUESIZE INT NOT NULL DEFAULT 0,\n" +
                                "FMINPROPORTION INT NOT NULL DEFAULT 0\n" +
                                ");";
                        statement.execute(createTableResourceQueue);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_MULTITENANT_RQC', 'T_MONITOR_MULTITENANT_RQC', 'FID', '1'";
                        statement.execute(primaryKey);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: PK_T_MONITOR_MULTITENANT_RQC init error:", ex);
                }

                try {
                    // Create-only block; FCREATETIME and FUPDATETIME are required, and the text
                    // columns default to a single space.
                    ResultSet rsLoggingRuleConfig = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_LOG_RULE_CONFIG'");
                    if (!rsLoggingRuleConfig.next()) {
                        String creatTableLogConfig = "CREATE TABLE T_MONITOR_LOG_RULE_CONFIG (\n" +
                                "FID         BIGINT NOT NULL,\n" +
                                "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FRULENAME          VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FRULEVALUE         VARCHAR(1000) NOT NULL DEFAULT ' ',\n" +
                                "FENABLESTATUS      VARCHAR(20) NOT NULL DEFAULT ' ',\n" +
                                "FEXECUTESTATUS     VARCHAR(20) NOT NULL DEFAULT ' ',\n" +
                                "FUPDATEUSER        VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FCREATETIME DATETIME NOT NULL,\n" +
                                "FUPDATETIME DATETIME NOT NULL\n" +
                                ");";
                        statement.execute(creatTableLogConfig);
                        String primaryKey = "EXEC P_ALTERPK 'PK_MONITOR_LOG_RULE_CONFIG', 'T_MONITOR_LOG_RULE_CONFIG', 'FID', '1'";
                        statement.execute(primaryKey);
                        // A non-unique composite index, so lookups that filter on FRULENAME, or on
                        // FRULENAME together with FEXECUTESTATUS, can use it.
                        String indexSql = "CREATE INDEX IDX_MONITOR_LOG_RULE_CONFIG ON T_MONITOR_LOG_RULE_CONFIG (FRULENAME, FEXECUTESTATUS )";
                        statement.execute(indexSql);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: T_MONITOR_LOG_RULE_CONFIG init error:", ex);
                }

                try {
                    // Create-only block in which every column is NOT NULL with a default, so an
                    // insert giving only FID gets zeros and single spaces for the rest.
                    ResultSet rsThreadPoolConfig = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_THREADPOOL_CONFIG'");
                    if (!rsThreadPoolConfig.next()) {
                        String createThreadPoolConfig = "CREATE TABLE T_MONITOR_THREADPOOL_CONFIG (\n" +
                                "FID                BIGINT NOT NULL,\n" +
                                "FREGION            VARCHAR(20) NOT NULL DEFAULT ' ',\n" +
                                "FPOOLNAME          VARCHAR(200) NOT NULL DEFAULT ' ',\n" +
                                "FMINTHREADNUM      INT NOT NULL DEFAULT 0,\n" +
                                "FMAXTHREADNUM      INT NOT NULL DEFAULT 0,\n" +
                                "FOVERFLOWTHREADNUM INT NOT NULL DEFAULT 0,\n" +
                                "FTHREADIDETIME     INT NOT NULL DEFAULT 0,\n" +
                                "FTASKNAME          VARCHAR(500) NOT NULL DEFAULT ' ',\n" +
                                "FPRIORITY          INT NOT NULL DEFAULT 0,\n" +
                                "FTASKQUEUEMAXSIZE  INT NOT NULL DEFAULT 0,\n" +
                                "FLIMITTYPE         INT NOT NULL DEFAULT 0,\n" +
                                "FMAXTHREADLIMIT    VARCHAR(20) NOT NULL DEFAULT ' ',\n" +
                                "FIMMUTABLE         INT NOT NULL DEFAULT 0,\n" +
                                "FCANRUN            INT NOT NULL DEFAULT 0\n" +
                                ");";
                        statement.execute(createThreadPoolConfig);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_THREADPOOL_CONFIG', 'T_MONITOR_THREADPOOL_CONFIG', 'FID', '1'";
                        statement.execute(primaryKey);
                        // Non-unique index over (FREGION, FPOOLNAME), so one pool name may have
                        // several rows within a region.
                        String indexSql = "CREATE INDEX IDX_MONITOR_THREADPOOL_CONFIG ON T_MONITOR_THREADPOOL_CONFIG (FREGION, FPOOLNAME)";
                        statement.execute(indexSql);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: T_MONITOR_THREADPOOL_CONFIG init error:", ex);
                }

                try {
                    // Create-only block; FSTATUS defaults to 1 and FENDTIME may be null. The FTYPE
                    // column is not part of this CREATE and is added by the step after this block.
                    ResultSet rsExportTask = statement.executeQuery("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_LOGEXPORT_TASK'");
                    if (!rsExportTask.next()) {
                        String createLogExportTask = "CREATE TABLE T_MONITOR_LOGEXPORT_TASK (\n" +
                                "FID                    BIGINT NOT NULL,\n" +
                                "FCREATETIME            DATETIME NOT NULL,\n" +
                                "FENDTIME               DATETIME,\n" +
                                "FSTATUS                INT NOT NULL DEFAULT 1,\n" +
                                "FERRORMSG              NCLOB DEFAULT ' ',\n" +
                                "FNAME                  VARCHAR(20) NOT NULL DEFAULT ' ',\n" +
                                "FTEMPFILENAME          VARCHAR(100) NOT NULL DEFAULT ' ',\n" +
                                "FTEMPFILEPATH          VARCHAR(200) NOT NULL DEFAULT ' '\n" +
                                ");";
                        statement.execute(createLogExportTask);
                        String primaryKey = "EXEC P_ALTERPK 'PK_T_MONITOR_LOGEXPORT_TASK', 'T_MONITOR_LOGEXPORT_TASK', 'FID', '1'";
                        statement.execute(primaryKey);
                        String indexSql = "CREATE INDEX IDX_MONITOR_LOGEXPORT_TASK ON T_MONITOR_LOGEXPORT_TASK (FERRORMSG)";
                        statement.execute(indexSql);
                    }
                } catch (Exception ex) {
                    recordLog("MonitorTableInit initMonitorTable error: T_MONITOR_LOGEXPORT_TASK init error:", ex);
                }

                // Runs on every call, after all the per-table blocks and outside any of their
                // catches. If the FTYPE column is missing it is added as a nullable INT. An
                // SQLException here, for instance when T_MONITOR_LOGEXPORT_TASK does not exist,
                // goes to the outer catch, which turns it into a KDException, so true is not
                // returned.
                String addApiMetaDataColumn = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_MONITOR_LOGEXPORT_TASK' AND KSQL_COL_NAME ='FTYPE'";
                try(ResultSet rs = statement.executeQuery(addApiMetaDataColumn)){
                    if(!rs.next()){
                        statement.execute("ALTER TABLE T_MONITOR_LOGEXPORT_TASK ADD FTYPE INT");
                    }
                }
                // Reached only after every block has run and the FTYPE step has passed, whatever
                // the individual blocks logged.
                return true;
            }
        } catch (ClassNotFoundException | SQLException e) {
            // Handles only ClassNotFoundException and SQLException from the driver load,
            // getConnection, createStatement and the FTYPE step, because every per-table block
            // already catches its own exceptions. It logs first and then wraps the cause in a
            // KDException with BosErrorCode.sQL.
            recordLog("MonitorTableInit initMonitorTable error:", e);
            throw new KDException(BosErrorCode.sQL, new Object[]{e});
        }
        finally {
            // Runs on every exit: the early false return, the normal true return and the
            // KDException path, after the Connection and Statement have already been closed.
            dLock.unlock();
        }
    }

    /**
     * 输出错误日志
     */
    private static void recordLog(String msg, Throwable e) {
        // Passes the throwable to logger.error together with the message, so the stack trace is
        // logged along with the table-specific text.
        logger.error(msg, e);
    }


    /**
     * A constant path, so every call in every place contends for one lock; changing it would let
     * runs with different paths issue the same DDL at the same time.
     */
    private static String getPath(){
        return "/dlock/monitor/tableInit/initMonitorTable";
    }
}
