// Stand-in for the platform's class kd.bos.db.adaptation.DatabaseAdaptationFactorys.
package kd.bos.db.adaptation;

import kd.bos.db.DBType;
import kd.bos.db.datasource.urlcreator.DataSourceURLCreator;

/**
 * Hands out the URL creator of a database type. Only PostgreSQL and ClickHouse are served.
 */
public class DatabaseAdaptationFactorys {

    private static final DatabaseAdaptationFactorys FACTORY = new DatabaseAdaptationFactorys();

    public static DatabaseAdaptationFactorys getFactory() {
        return FACTORY;
    }

    public DataSourceURLCreator getDataSourceURLCreator(DBType dbType) {
        if (dbType != DBType.PostgreSQL && dbType != DBType.ClickHouse) {
            throw new UnsupportedOperationException("dbType " + dbType + " not supported");
        }
        return new DataSourceURLCreator(dbType);
    }
}
