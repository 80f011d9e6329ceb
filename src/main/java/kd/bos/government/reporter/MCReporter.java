package kd.bos.government.reporter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.utils.MCApiUtil;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * Storage reporter that saves each object's data as JSON in the MC data service, under the
 * cluster and a key named after the data type, e.g. "/runtime/monitor/APICallData". A later
 * report of the same type replaces the saved value.
 */
public class MCReporter implements StorageReporter {
    private static final Log log = LogFactory.getLog(MCReporter.class);

    @Override
    public void reporter(GovernPoJo object) {
        reporter(Collections.singletonList(object));
    }

    @Override
    public void reporter(List<GovernPoJo> objects) {
        for (GovernPoJo object : objects) {
            try {
                Map<String, Object> map = new HashMap<>(3);
                map.put("DCID", Instance.getClusterName());
                map.put("key", "/runtime/monitor/" + object.getClass().getSimpleName());
                map.put("value", JSONUtils.toString(object.data2map()));
                MCApiUtil.getMCAPIInfo("/kapi/app/mc/DataSaveGetService", true, null, map);
            } catch (Exception e) {
                // Save errors are only logged, never thrown.
                log.warn("MCReporter.reporter error:", e);
            }
        }
    }
}
