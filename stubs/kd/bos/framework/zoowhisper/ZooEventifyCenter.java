// Stand-in for the platform's kd.bos.framework.zoowhisper.ZooEventifyCenter: a ZooKeeper node store, kept in this JVM.
package kd.bos.framework.zoowhisper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Node values by ZooKeeper (named by the setting zkKey), root path and node name.
 */
public class ZooEventifyCenter {
    private final Map<String, String> nodes = new ConcurrentHashMap<>();

    ZooEventifyCenter() {
    }

    /**
     * The value last set on the node, or null when it was never set.
     */
    public String getNodeValue(String zkKey, String rootPath, String node) {
        return nodes.get(path(zkKey, rootPath, node));
    }

    /**
     * Sets the node's value, creating the node if needed; the value stays until it is set again.
     * A null value leaves the node empty.
     */
    public void setNodeWithPersistent(String zkKey, String rootPath, String node, String value) {
        if (value == null) {
            nodes.remove(path(zkKey, rootPath, node));
        } else {
            nodes.put(path(zkKey, rootPath, node), value);
        }
    }

    private static String path(String zkKey, String rootPath, String node) {
        return zkKey + ":" + rootPath + "/" + node;
    }
}
