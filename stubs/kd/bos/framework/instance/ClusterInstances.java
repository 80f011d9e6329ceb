// Stand-in for the platform's kd.bos.framework.instance.ClusterInstances: the live nodes of the cluster.
package kd.bos.framework.instance;

import java.util.Collections;
import java.util.Map;

import kd.bos.instance.Instance;

/**
 * Cluster membership. With one node, the only live node is this instance.
 */
public class ClusterInstances {

    /**
     * Live nodes, instance id to app name.
     */
    public static Map<String, String> getAllOriginNodesString() {
        return Collections.singletonMap(Instance.getInstanceId(), Instance.getAppName());
    }
}
