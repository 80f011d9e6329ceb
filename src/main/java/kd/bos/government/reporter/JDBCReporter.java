package kd.bos.government.reporter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.reporter.apicall.APICallData;

/**
 * Storage reporter for the monitor database. It keeps the API metadata: each APICallData refreshes
 * the update time of its row in T_MONITOR_API_METADATA (cluster, appId, signature, type), or adds
 * the row when there is none. Other types are left alone, and nothing is written while the monitor
 * database is not configured.
 */
public class JDBCReporter implements StorageReporter {
    private static final Log log = LogFactory.getLog(JDBCReporter.class);

    private static final String UPDATE_SQL = "UPDATE T_MONITOR_API_METADATA SET FUPDATETIME = ? "
            + "WHERE FCLUSTERNAME = ? AND FAPPID = ? AND FAPINAME = ? AND FTYPE = ?";

    private static final String INSERT_SQL = "INSERT INTO T_MONITOR_API_METADATA "
            + "(FID, FCLUSTERNAME, FAPPID, FAPINAME, FTYPE, FUPDATETIME) VALUES (?, ?, ?, ?, ?, ?)";

    @Override
    public void reporter(GovernPoJo object) {
        reporter(Collections.singletonList(object));
    }

    @Override
    public void reporter(List<GovernPoJo> objects) {
        List<Map<String, Object>> apiCalls = new ArrayList<>(objects.size());
        for (GovernPoJo object : objects) {
            if ((Object) object instanceof APICallData) {
                apiCalls.add(object.data2map());
            }
        }
        if (apiCalls.isEmpty() || !DBHelper.dbIsConfigured()) {
            return;
        }
        String clusterName = Instance.getClusterName();
        try (Connection connection = DBHelper.getDBConnection(DBHelper.getDbConfig());
             PreparedStatement update = connection.prepareStatement(UPDATE_SQL);
             PreparedStatement insert = connection.prepareStatement(INSERT_SQL)) {
            for (Map<String, Object> apiCall : apiCalls) {
                // A failing row, e.g. a value longer than its column, is logged and skipped.
                try {
                    saveApiMetadata(update, insert, clusterName, apiCall);
                } catch (Exception e) {
                    log.warn("JDBCReporter.saveApiMetadata error:", e);
                }
            }
        } catch (Exception e) {
            log.warn("JDBCReporter.reporter error:", e);
        }
    }

    /**
     * Refreshes the update time of the matching row, or inserts the row when none matched.
     */
    private void saveApiMetadata(PreparedStatement update, PreparedStatement insert, String clusterName,
                                 Map<String, Object> apiCall) throws SQLException {
        String appId = getValue(apiCall, "appId");
        String apiName = getValue(apiCall, "signature");
        String type = getValue(apiCall, "type");
        Timestamp now = new Timestamp(System.currentTimeMillis());
        update.setTimestamp(1, now);
        update.setString(2, clusterName);
        update.setString(3, appId);
        update.setString(4, apiName);
        update.setString(5, type);
        if (update.executeUpdate() == 0) {
            insert.setLong(1, UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
            insert.setString(2, clusterName);
            insert.setString(3, appId);
            insert.setString(4, apiName);
            insert.setString(5, type);
            insert.setTimestamp(6, now);
            insert.executeUpdate();
        }
    }

    /**
     * A missing value is stored as a single space, the columns' default.
     */
    private String getValue(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? " " : value.toString();
    }
}
