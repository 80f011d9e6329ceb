// Stand-in for the platform's kd.bos.trace.reporter.apicall.APICallData: one API call record, held as a map of its fields.
package kd.bos.trace.reporter.apicall;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * An API call record; its fields are the map's entries.
 */
public class APICallData extends HashMap<String, Object> implements GovernPoJo {

    @Override
    public Map<String, Object> data2map() {
        return this;
    }
}
