// Stand-in for the platform's kd.bos.armor.transport.command.vo.NodeVo: one rate-limit link record, held as a map of its fields.
package kd.bos.armor.transport.command.vo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * A rate-limit link record; its fields are the map's entries.
 */
public class NodeVo extends HashMap<String, Object> implements GovernPoJo {

    @Override
    public Map<String, Object> data2map() {
        return this;
    }
}
