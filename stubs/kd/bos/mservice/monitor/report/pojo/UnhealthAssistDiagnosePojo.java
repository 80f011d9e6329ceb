// Stand-in for the platform's kd.bos.mservice.monitor.report.pojo.UnhealthAssistDiagnosePojo: one unhealthy-node diagnosis record, held as a map of its fields.
package kd.bos.mservice.monitor.report.pojo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * An unhealthy-node diagnosis record; its fields are the map's entries.
 */
public class UnhealthAssistDiagnosePojo extends HashMap<String, Object> implements GovernPoJo {

    @Override
    public Map<String, Object> data2map() {
        return this;
    }
}
