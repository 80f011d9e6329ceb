// Stand-in for the platform's kd.bos.instance.Instance: this node's cluster, instance and app names.
package kd.bos.instance;

/**
 * Names of the running node, read from the system properties clusterName, instanceId and appName.
 */
public class Instance {

    public static String getClusterName() {
        return System.getProperty("clusterName", "cluster");
    }

    public static String getInstanceId() {
        return System.getProperty("instanceId", "instance");
    }

    public static String getAppName() {
        return System.getProperty("appName", "app");
    }
}
