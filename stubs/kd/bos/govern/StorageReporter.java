// Stand-in for the platform's kd.bos.govern.StorageReporter: takes monitoring data to store.
package kd.bos.govern;

import java.util.List;

/**
 * Stores monitoring data, one object or a batch.
 */
public interface StorageReporter {

    void reporter(GovernPoJo object);

    void reporter(List<GovernPoJo> objects);
}
