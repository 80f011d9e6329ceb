// Stand-in for the platform's kd.bos.trace.reporter.topology.TopologyData: one service-to-service call record, held as a map of its fields.
package kd.bos.trace.reporter.topology;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * A service relation record; its fields are the map's entries.
 */
public class TopologyData extends HashMap<String, Object> implements GovernPoJo {

    @Override
    public Map<String, Object> data2map() {
        return this;
    }
}
