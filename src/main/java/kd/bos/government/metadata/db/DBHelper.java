/*
 * Resolves the monitoring store's database configuration and opens JDBC connections to it.
 * getDbConfig returns a config cached in a concurrent map unless the MC switch property is on.
 * Otherwise it reads JSON from a zk node under the cluster root path, decodes the password, tests
 * a connection and caches the config. When that yields nothing and an MC server URL is set, it
 * asks the MC API and writes the result back to zk. The system property isDBConfigured is shared
 * state: testConnection and the MC failure path write it, and dbIsConfigured reads it.
 * getDBProperties maps the config to the platform's DBConfig and gets the driver class and URL
 * from the adaptation factory, with an optional default schema for PG-family types.
 */
package kd.bos.government.metadata.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBType;
import kd.bos.db.adaptation.DatabaseAdaptationFactorys;
import kd.bos.db.datasource.urlcreator.DataSourceURLCreator;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * @description: database参数
 */
public class DBHelper {

	private static final Log logger = LogFactory.getLog(DBHelper.class);

	/**
	 * Applied as connectTimeout, socketTimeout and initialTimeout for every database type in
	 * getDBConnection.
	 */
	private static final int TIMEOUT_DEFAULT = 3000;

	private static final String DB_CONFIG = "dbConfig";

	/**
	 * Single-entry cache keyed by DB_CONFIG; only the zk path fills it, after a successful
	 * connection test, and clearCache empties it.
	 */
	private static final Map<String, DBConfig> dbConfigMap = new ConcurrentHashMap<>(1);

	/**
	 * Read once at class load; together with pgSeriesSchemaValue it decides the default schema in
	 * mcAssignedSchema.
	 */
	public static boolean pgSeriesUsedSchema = Boolean
			.parseBoolean(System.getProperty("monitor.pgseries.url.usedSchema", "false"));
	public static String pgSeriesSchemaValue = System.getProperty("monitor.pgseries.schema.value", "public");

	/**
	 * 根据系统属性isDBConfigured判断存储库是否已配置（未设置时尝试获取配置）
	 * 
	 */
	public static boolean dbIsConfigured() {

		// Any exception, including one from getDbConfig, makes the answer false.
		try {
			String isConfigured = System.getProperty("isDBConfigured");
			if (isConfigured == null) {

				// getDbConfig can itself set isDBConfigured to "false" through testConnection or
				// the MC failure path, so the property is read again after the call.
				if (getDbConfig() != null && !"false".equals(System.getProperty("isDBConfigured"))) {
					System.setProperty("isDBConfigured", "true");
					return true;
				} else {

					return false;
				}

			} else {

				// Boolean.getBoolean is true only for the text "true" in any case: "TRUE" gives
				// true, "yes" gives false.
				return Boolean.getBoolean("isDBConfigured");
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 获取存储库配置
	 * 
	 * @return DBConfig
	 * @throws Exception
	 */
	public static DBConfig getDbConfig() throws Exception {

		// When the switch is on, the cache is bypassed and zk is read on every call.
		Boolean isConfFromMc = Boolean.parseBoolean(System.getProperty("monitor.db.mcconf.switch", "false"));
		DBConfig dbConfigInfo = dbConfigMap.get(DB_CONFIG);
		String jsonDbConfig = null;
		if (dbConfigInfo != null && !isConfFromMc) {
			return dbConfigInfo;
		}

		try {
			ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
			// Node path is getRootPath() plus the dbConfig node, e.g. cluster c1 gives
			// c1/runtime/monitor/config.
			jsonDbConfig = messageCenter.getNodeValue("gov.zk.url", getRootPath(), DB_CONFIG);

			if (jsonDbConfig != null) {

				dbConfigInfo = JSONUtils.cast(jsonDbConfig, DBConfig.class, true);
				// The stored password is encoded; it is decoded in place, so the cached object
				// holds the decoded value.
				dbConfigInfo.setPassword(Encrypters.decode(dbConfigInfo.getPassword()));
				// A failed test returns the parsed config uncached and skips the MC fallback;
				// testConnection has already set isDBConfigured to "false".
				if (!testConnection(dbConfigInfo)) {
					return dbConfigInfo;
				}
				dbConfigMap.put(DB_CONFIG, dbConfigInfo);

				// Only under the MC switch is a modified config written back, with its flag
				// cleared and password re-encoded.
				if (isConfFromMc && dbConfigInfo.getIsModify()) {
					updateToZk(dbConfigInfo, jsonDbConfig);
				}
				
			} 
		} catch (Exception e) {
			// Any failure here, including a parse error or a failing write-back after caching,
			// discards the local result so the MC fallback below can run.
			dbConfigInfo = null;
			logger.warn("MonitorDbManager getDbConfig from zk exception", e);
		}

		// The MC fallback runs only when zk gave nothing and mc.server.url is non-empty.
		if (dbConfigInfo == null && StringUtils.isNotEmpty(System.getProperty("mc.server.url"))) {
			logger.info("zk为空，再次去MC中查询存储库配置！");
			Map<String, Object> map = new HashMap<>(3);
			map.put("DCID", Instance.getClusterName());
			map.put("key", "/runtime/monitor/config/dbConfig");
			try {
				jsonDbConfig = (String) MCApiUtil.getMCAPIInfo("/kapi/app/mc/DataSaveGetService", true, null, map);

				if (jsonDbConfig != null) {
					dbConfigInfo = JSONUtils.cast(jsonDbConfig, DBConfig.class, true);
					dbConfigInfo.setPassword(Encrypters.decode(dbConfigInfo.getPassword()));

					// As on the zk path, a config that fails the test is returned without being
					// written to zk.
					if (!testConnection(dbConfigInfo)) {
						return dbConfigInfo;
					}
				} 

			} catch (Exception e) {
				dbConfigInfo = null;
				if (e instanceof KDException) {

					// Error code "626" skips this detailed log; the generic logger.error(e) below
					// still runs.
					if (!"626".equals(((KDException) e).getErrorCode().getCode())) {
						logger.error("The MonitorDbManager.getDbConfig query db error,errorMessage:"
								+ ((KDException) e).getArgs(), e);
					}

				} else {
					logger.error(
							"The MCReporter.saveMonitorDbConfig query db error,errorMessage:" + e.getMessage(),
							e);
				}
				logger.error(e);
				// Once the property is "false", dbIsConfigured returns false without calling
				// getDbConfig again.
				System.setProperty("isDBConfigured", "false");
			}
           
			// The tested MC config goes to zk but not into the map, so the next call reads it from
			// zk and caches it there.
			if (dbConfigInfo != null) {
				
				updateToZk(dbConfigInfo, jsonDbConfig);
			}
		}

		return dbConfigInfo;
	}

	/**
	 * 更新存储库到zk缓存
	 * 
	 * @param dbConfigInfo
	 * @param jsonDbConfig
	 * @throws Exception
	 */
	private static void updateToZk(DBConfig dbConfigInfo, String jsonDbConfig) throws Exception {
		
		// When modified, the flag is cleared and the password re-encoded before serialising. The
		// passed object keeps the cleared flag and gets its decoded password back. Otherwise the
		// JSON is written exactly as it was read.
		if (dbConfigInfo.getIsModify()) {
			// The decoded password is kept so it can be put back after serialising the encoded
			// form.
			String password = dbConfigInfo.getPassword();
			dbConfigInfo.setIsModify(false);
			dbConfigInfo.setPassword(Encrypters.encode(password));
			jsonDbConfig = JSONUtils.toString(dbConfigInfo);
			dbConfigInfo.setPassword(password);
		}
		// 允许获取到的读数据能适时写入到zk
		ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
		messageCenter.setNodeWithPersistent("gov.zk.url", getRootPath(), DB_CONFIG, jsonDbConfig);
	}

	// 不支持H2
	@Deprecated
	public static String getPrimaryKeysQuerySql(DBType dbType, String tableName) {
		//Oracle,达梦
		if (DBType.Oracle == dbType || DBType.DM == dbType || DBType.OceanBase_Oracle == dbType) {
			// Table name is upper-cased and escaped, and key columns are ordered by position; a
			// null tableName throws on toUpperCase.
			return "/*dialect*/select col.column_name from user_constraints con, user_cons_columns col where con.constraint_name = col.constraint_name and con.constraint_type='P' and col.table_name = '" + escapeLiteral(tableName.toUpperCase()) + "' order by position";
		}
		//mysql、tidb
		if (DBType.MySQL == dbType || DBType.TDSQL == dbType || DBType.TiDB == dbType) {
			// schema() limits the match to the current database, and the name keeps its case.
			return "/*dialect*/select column_name from information_schema.key_column_usage where table_name = '" + escapeLiteral(tableName) + "' and TABLE_SCHEMA = schema() and constraint_name= 'PRIMARY'";
		}
		//PostgreSQL、GaussDB、人大金仓、海量、南大通用数据
		if (DBType.PostgreSQL == dbType || DBType.GaussDB == dbType || DBType.KingBase == dbType || DBType.Vastbase == dbType || DBType.Gbase == dbType || DBType.Gauss200== dbType) {
			// The PG-family branch lower-cases the name and orders by ordinal_position.
			return "/*dialect*/select kcu.column_name as key_column from information_schema.table_constraints tco join information_schema.key_column_usage kcu on kcu.constraint_name = tco.constraint_name and kcu.constraint_schema = tco.constraint_schema and kcu.constraint_name = tco.constraint_name where tco.constraint_type = 'PRIMARY KEY' and kcu.table_name = '" + escapeLiteral(tableName.toLowerCase()) + "' order by kcu.ordinal_position";
		}
		//SQLServer
		if (DBType.SQLServer == dbType) {
			return "/*dialect*/select c.name from sysindexes i join sysindexkeys k on i.id = k.id and i.indid = k.indid join sysobjects o on i.id = o.id join syscolumns c on i.id=c.id and k.colid = c.colid where o.xtype = 'U' and exists(select 1 from sysobjects where xtype = 'PK' and name = i.name) and o.name= '" + escapeLiteral(tableName.toUpperCase()) + "\'";
		}
		if (DBType.YasDB == dbType) {
			return "/*dialect*/select col.column_name from user_constraints con, user_cons_columns col where con.constraint_name = col.constraint_name and con.constraint_type='P' and col.table_name = '" + escapeLiteral(tableName.toUpperCase()) + "'";
		}
        // Any other type, e.g. H2, ends here; a null dbType throws NullPointerException on name().
        throw new RuntimeException("dbType " + dbType.name() + " not supported yet!");
	}

	// 转义SQL字符串字面量中的单引号
	private static String escapeLiteral(String value) {
		// Doubles each quote so the value stays one literal: a'b becomes a''b.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Opens and immediately closes a tested connection; the only lasting effect is the
	 * isDBConfigured property.
	 */
	private static boolean testConnection(DBConfig dbConfigInfo) {
		try {
			try(Connection connection = getAndTestDBConnection(dbConfigInfo)) {
				// 测试能连接上
				System.setProperty("isDBConfigured", "true");
               return true;	
			}
		} catch (Exception e) {
			System.setProperty("isDBConfigured", "false");
			return false;
		}
			
	}

	public static String getRootPath() {
		return Instance.getClusterName() + "/runtime/monitor/config";
	}

	public static Connection getDBConnection(DBConfig dbConfig) throws Exception {

		Properties prop = getDBProperties(dbConfig);
		prop.setProperty("connectTimeout", String.valueOf(TIMEOUT_DEFAULT));
		prop.setProperty("socketTimeout", String.valueOf(TIMEOUT_DEFAULT));
		prop.setProperty("initialTimeout", String.valueOf(TIMEOUT_DEFAULT));
		// The driver is instantiated reflectively instead of going through DriverManager; under
		// JDBC, connect returns null if the driver rejects the URL.
		Driver driver = (Driver) Class.forName(prop.getProperty("driverClassName")).newInstance();
		return driver.connect(prop.getProperty("url"), prop);
	}

	//建立连接，并测试连接
	public static Connection getAndTestDBConnection(DBConfig config) throws Exception {
		// The connection is closed only when the test fails; on success the caller gets it open.
		Connection connection = getDBConnection(config);
		try {
			// 检查配置的schema是否存在
			if (hasSchema(config)) {
				// The schema check runs only for PG-family types with a resolved schema, per
				// hasSchema.
				String checkSql = "select schema_name from information_schema.schemata where schema_name = ?";
				try(PreparedStatement statement = connection.prepareStatement(checkSql)) {
					// Schema is resolved as in getDBProperties: the configured schema if
					// non-empty, else the PG default.
					statement.setString(1, StringUtils.isEmpty(config.getSchema()) ? mcAssignedSchema(config.getEnumDbType()) : config.getSchema());
					try(ResultSet resultSet = statement.executeQuery()) {
						// Any row with a non-null schema_name counts as a match.
						boolean match = false;
						while (resultSet.next()) {
							String schemaName = resultSet.getString("schema_name");
							if (schemaName != null) {
								match = true;
								break;
							}
						}
						if (!match) {
							throw new KDException("The schema of " + config.getSchema() + " does not exist");
						}
					}
				}
			}
			return connection;
		} catch (Exception e) {
			// On any failure, including the missing-schema KDException, the connection is closed
			// before rethrowing; on success the caller owns it open.
			connection.close();
			throw e;
		}
	}

	/**
	 * 取到sql数据库连接属性
	 *
	 * @param dbConfig
	 * @return
	 */
	private static Properties getDBProperties(DBConfig dbConfig) {
		
		Properties prop = new Properties();
		
		String ip = dbConfig.getIp();
		int port = dbConfig.getPort();
		String db = dbConfig.getDbName();
		
		// A comma in the ip marks a cluster: ip "h1,h2" with port 5432 gives clusterDbUrl
		// "h1,h2:5432"; a single host gives null.
		boolean isCluster = isCluster(dbConfig.getIp());
        String clusterDbUrl = isCluster ? ip + ":" + port : null;
        
        DBType dbType = dbConfig.getEnumDbType();
        String schema = StringUtils.isEmpty(dbConfig.getSchema()) ? mcAssignedSchema(dbType) : dbConfig.getSchema();
		
		// Fully qualified to tell the platform DBConfig apart from the local DBConfig parameter.
		kd.bos.db.datasource.DBConfig dbc = kd.bos.db.datasource.DBConfig.of(dbType, ip, port, db, schema,
				isCluster, clusterDbUrl);

		DataSourceURLCreator dataSourceURLCreator = DatabaseAdaptationFactorys.getFactory()
				.getDataSourceURLCreator(dbc.getDBType());
		String driverClassName = dataSourceURLCreator.getNativeDriverClassName();
		String url = dataSourceURLCreator.createNativeConnectionURL(dbc);

		prop.setProperty("driverClassName", driverClassName);
		prop.setProperty("url", url);
		prop.setProperty("user", dbConfig.getUserName());
		prop.setProperty("password", dbConfig.getPassword());

		// Every type except Oracle also gets a database property set to the database name.
		if (DBType.Oracle != dbConfig.getEnumDbType()) {
			prop.setProperty("database", dbConfig.getDbName());
		}

		return prop;
	}

    private static boolean isCluster(String ip) {
 
    	// A null ip throws NullPointerException.
    	return ip.contains(",");  
    }

	public static String getDbUrl(DBConfig dbConfig) {
		
		 DBType dbType = dbConfig.getEnumDbType();
		 String ip = dbConfig.getIp();
		 int port = dbConfig.getPort();
		 String db = dbConfig.getDbName(); 
		 boolean isCluster = isCluster(dbConfig.getIp());
		 String clusterDbUrl= isCluster ? ip + ":" + port : null;		 
		 String schema = StringUtils.isEmpty(dbConfig.getSchema()) ? mcAssignedSchema(dbType) : dbConfig.getSchema();
		 
		 kd.bos.db.datasource.DBConfig dbc = kd.bos.db.datasource.DBConfig.of(dbType, ip,
					port, db, schema, isCluster, clusterDbUrl);
		 DataSourceURLCreator dataSourceURLCreator = DatabaseAdaptationFactorys.getFactory().getDataSourceURLCreator(dbc.getDBType());
         // Uses the same mapping as getDBProperties but returns the KSQL connection URL instead of
         // the native one.
         return dataSourceURLCreator.createKsqlConnectionURL(dbc);	 
	}

	public static void clearCache() {
		// The next getDbConfig call then reads zk again.
		dbConfigMap.clear();
	}

	/**
	 * @return PG系数据库在启用schema时使用的默认schema，否则为null
	 */
	private static String mcAssignedSchema(DBType dbType) {
		// Only these five types can get a default: with usedSchema true, PostgreSQL gets "public"
		// by default, while MySQL always gets null.
		if (dbType == DBType.PostgreSQL ||  dbType == DBType.KingBase || dbType == DBType.Gbase || dbType == DBType.Vastbase || dbType == DBType.GaussDB) {
			if (pgSeriesUsedSchema) {
				return pgSeriesSchemaValue;
			}
		}
		return null;
	}

	private static boolean hasSchema(DBConfig config) {
		DBType dbType = config.getEnumDbType();
		String schema = StringUtils.isEmpty(config.getSchema()) ? mcAssignedSchema(dbType) : config.getSchema();
		// True only for the five PG-family types whose configured or default schema is non-empty.
		return (dbType == DBType.PostgreSQL || dbType == DBType.KingBase || dbType == DBType.Gbase || dbType == DBType.Vastbase || dbType == DBType.GaussDB) && StringUtils.isNotEmpty(schema);
	}
}
