// Stand-in for the platform's kd.bos.govern.GovernPoJo: data handed to the storage reporters.
package kd.bos.govern;

import java.util.Map;

/**
 * Monitoring data that can give its fields as a map.
 */
public interface GovernPoJo {

    Map<String, Object> data2map();
}
