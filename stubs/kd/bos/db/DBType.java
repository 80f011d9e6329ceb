// Stand-in for the platform's class kd.bos.db.DBType.
package kd.bos.db;

/**
 * The database types the plug-in names. Only PostgreSQL and ClickHouse get a URL creator here.
 */
public enum DBType {
    Oracle, DM, OceanBase_Oracle, MySQL, TDSQL, TiDB, PostgreSQL, GaussDB, KingBase, Vastbase, Gbase, Gauss200,
    SQLServer, YasDB, ClickHouse;

    /**
     * The text a stored configuration uses for this type: its name.
     */
    public String getValue() {
        return name();
    }
}
