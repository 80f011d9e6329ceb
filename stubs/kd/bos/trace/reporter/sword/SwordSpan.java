// Stand-in for the platform's kd.bos.trace.reporter.sword.SwordSpan: one trace span, held as a map of its fields.
package kd.bos.trace.reporter.sword;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * A trace span; its fields are the map's entries.
 */
public class SwordSpan extends HashMap<String, Object> implements GovernPoJo {

    @Override
    public Map<String, Object> data2map() {
        return this;
    }
}
