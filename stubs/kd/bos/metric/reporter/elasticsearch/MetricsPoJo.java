// Stand-in for the platform's kd.bos.metric.reporter.elasticsearch.MetricsPoJo: one metrics sample, held as a map of its fields.
package kd.bos.metric.reporter.elasticsearch;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * A metrics sample; its fields are the map's entries.
 */
public class MetricsPoJo extends HashMap<String, Object> implements GovernPoJo {

    @Override
    public Map<String, Object> data2map() {
        return this;
    }
}
