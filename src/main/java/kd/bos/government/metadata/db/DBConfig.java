/*
 * Connection settings of the monitor storage database, plus a flag that marks a changed config.
 * The no-argument constructor and the setters let JSON casting fill it. The seven-argument
 * constructor builds it in code. getEnumDbType turns the stored type name into a DBType, and
 * because it is excluded from serialization the enum is never written into the JSON form.
 */
package kd.bos.government.metadata.db;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.db.DBType;

/**
 * @description: 存储库连接配置
 */
public class DBConfig {

    /**
     * 数据库类型，DBType的value，如 PostgreSQL
     */
    private String dbType;

    private String ip;

    /**
     * The port is a primitive, so an unset config reads 0 rather than null.
     */
    private int port;

    private String dbName;

    private String userName;

    private String password;

    private String schema;

    /**
     * 配置是否被修改过（修改过的配置会重新写入zk）
     */
    private boolean isModify;

    /**
     * Used by JSONUtils.cast when the config is read from zk or MC.
     */
    public DBConfig() {
    }

    /**
     * Leaves isModify at its default of false; only setIsModify changes it.
     */
    public DBConfig(String dbType, String ip, int port, String dbName, String userName, String password,
            String schema) {
        this.dbType = dbType;
        this.ip = ip;
        this.port = port;
        this.dbName = dbName;
        this.userName = userName;
        this.password = password;
        this.schema = schema;
    }

    /**
     * @return the DBType whose value equals dbType, or null when none does
     */
    @JSONField(serialize = false)
    public DBType getEnumDbType() {
        // Linear scan comparing each DBType's value with dbType through String.equals, so matching
        // is exact and case-sensitive. A null dbType, or a name no enum value carries, ends the
        // loop without a match and yields null.
        for (DBType type : DBType.values()) {
            if (type.getValue().equals(dbType)) {
                return type;
            }
        }
        return null;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public boolean getIsModify() {
        return isModify;
    }

    public void setIsModify(boolean isModify) {
        this.isModify = isModify;
    }
}
