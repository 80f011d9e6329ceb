package kd.bos.government.metadata.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;

import kd.bos.government.metadata.db.DBHelper;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Drops the API metadata rows of this cluster that were not refreshed within the retention.
 */
public class ApiMetadataHistoricalDataClean {

    private static final Log logger = LogFactory.getLog(ApiMetadataHistoricalDataClean.class);

    /**
     * Deletes the rows whose FUPDATETIME is older than now minus apm.gov.storage.days (default 1)
     * days. Does nothing while the monitor database is not configured; errors are only logged.
     */
    public static void clear() {
        clear("T_MONITOR_API_METADATA");
    }

    /**
     * The same for any monitor table with FCLUSTERNAME and FUPDATETIME.
     *
     * @param table 监控表名
     */
    public static void clear(String table) {
        try {
            if (!DBHelper.dbIsConfigured()) {
                return;
            }
            Calendar before = Calendar.getInstance();
            before.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(System.getProperty("apm.gov.storage.days", "1")));
            try (Connection connection = DBHelper.getDBConnection(DBHelper.getDbConfig());
                 PreparedStatement statement = connection.prepareStatement(
                         "DELETE FROM " + table + " WHERE FCLUSTERNAME = ? AND FUPDATETIME < ?")) {
                statement.setString(1, Instance.getClusterName());
                statement.setTimestamp(2, new Timestamp(before.getTimeInMillis()));
                statement.executeUpdate();
            }
        } catch (Exception e) {
            logger.error("clear " + table + " error", e);
        }
    }
}
