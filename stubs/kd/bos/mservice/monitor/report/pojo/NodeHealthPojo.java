// Stand-in for the platform's kd.bos.mservice.monitor.report.pojo.NodeHealthPojo: one node health record, held as a map of its fields.
package kd.bos.mservice.monitor.report.pojo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * A node health record; its fields are the map's entries.
 */
public class NodeHealthPojo extends HashMap<String, Object> implements GovernPoJo {

    @Override
    public Map<String, Object> data2map() {
        return this;
    }
}
