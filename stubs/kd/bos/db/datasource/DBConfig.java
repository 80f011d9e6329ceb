// Stand-in for the platform's class kd.bos.db.datasource.DBConfig.
package kd.bos.db.datasource;

import kd.bos.db.DBType;

/**
 * The settings a {@link kd.bos.db.datasource.urlcreator.DataSourceURLCreator} builds a URL from.
 */
public class DBConfig {

    private final DBType dbType;

    /** host:port, or for a cluster the given cluster address. */
    private final String address;

    private final String dbName;

    private final String schema;

    private DBConfig(DBType dbType, String address, String dbName, String schema) {
        this.dbType = dbType;
        this.address = address;
        this.dbName = dbName;
        this.schema = schema;
    }

    public static DBConfig of(DBType dbType, String ip, int port, String dbName, String schema, boolean isCluster,
            String clusterDbUrl) {
        return new DBConfig(dbType, isCluster ? clusterDbUrl : ip + ":" + port, dbName, schema);
    }

    public DBType getDBType() {
        return dbType;
    }

    public String getAddress() {
        return address;
    }

    public String getDbName() {
        return dbName;
    }

    public String getSchema() {
        return schema;
    }
}
