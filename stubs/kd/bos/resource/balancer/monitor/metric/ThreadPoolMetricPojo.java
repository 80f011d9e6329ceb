// Stand-in for the platform's kd.bos.resource.balancer.monitor.metric.ThreadPoolMetricPojo: one thread pool metrics sample, held as a map of its fields.
package kd.bos.resource.balancer.monitor.metric;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * A thread pool metrics sample; its fields are the map's entries.
 */
public class ThreadPoolMetricPojo extends HashMap<String, Object> implements GovernPoJo {

    @Override
    public Map<String, Object> data2map() {
        return this;
    }
}
