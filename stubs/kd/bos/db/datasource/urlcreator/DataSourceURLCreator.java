// Stand-in for the platform's class kd.bos.db.datasource.urlcreator.DataSourceURLCreator.
package kd.bos.db.datasource.urlcreator;

import kd.bos.db.DBType;
import kd.bos.db.datasource.DBConfig;

/**
 * Driver class and connection URLs of one database type, PostgreSQL or ClickHouse.
 */
public class DataSourceURLCreator {

    private final DBType dbType;

    public DataSourceURLCreator(DBType dbType) {
        this.dbType = dbType;
    }

    public String getNativeDriverClassName() {
        return dbType == DBType.PostgreSQL ? "org.postgresql.Driver" : "ru.yandex.clickhouse.ClickHouseDriver";
    }

    /**
     * jdbc:postgresql://address/db, with currentSchema when a schema is given, or
     * jdbc:clickhouse://address/db?compress=false.
     */
    public String createNativeConnectionURL(DBConfig config) {
        if (dbType == DBType.ClickHouse) {
            return "jdbc:clickhouse://" + config.getAddress() + "/" + config.getDbName() + "?compress=false";
        }
        String url = "jdbc:postgresql://" + config.getAddress() + "/" + config.getDbName();
        return config.getSchema() == null || config.getSchema().isEmpty() ? url : url + "?currentSchema=" + config.getSchema();
    }

    /**
     * The native PostgreSQL URL with "jdbc:ksql:" in place of "jdbc:", for kd.bos.ksql.shell.Driver.
     */
    public String createKsqlConnectionURL(DBConfig config) {
        if (dbType != DBType.PostgreSQL) {
            throw new UnsupportedOperationException("KSQL connection not supported for dbType " + dbType);
        }
        return "jdbc:ksql:" + createNativeConnectionURL(config).substring("jdbc:".length());
    }
}
