// Stand-in for the platform's kd.bos.dc.utils.MCApiUtil: calls to the management center's services, kept in this JVM.
package kd.bos.dc.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Only the data service "/kapi/app/mc/DataSaveGetService" is served. Its data is keyed by the
 * body's "DCID" (the cluster) and "key". A body with a "value" saves it and returns null; a body
 * without one returns the value saved under that key, or null when none was saved.
 */
public class MCApiUtil {
    private static final String DATA_SAVE_GET_SERVICE = "/kapi/app/mc/DataSaveGetService";
    private static final Map<String, Object> DATA = new ConcurrentHashMap<>();

    public static Object getMCAPIInfo(String path, boolean isPost, Object param, Map<String, Object> body) {
        if (!DATA_SAVE_GET_SERVICE.equals(path)) {
            throw new KDException(BosErrorCode.bOS, "unknown MC service: " + path);
        }
        String dataKey = body.get("DCID") + ":" + body.get("key");
        Object value = body.get("value");
        if (value == null) {
            return DATA.get(dataKey);
        }
        DATA.put(dataKey, value);
        return null;
    }
}
