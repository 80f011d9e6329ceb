// Stand-in for the platform's kd.bos.govern.eventdata.EventData: one event record, held as a map of its fields.
package kd.bos.govern.eventdata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * An event record; its fields are the map's entries.
 */
public class EventData extends HashMap<String, Object> implements GovernPoJo {

    @Override
    public Map<String, Object> data2map() {
        return this;
    }
}
