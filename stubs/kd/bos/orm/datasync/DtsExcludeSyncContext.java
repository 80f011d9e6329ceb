// Stand-in for the platform's kd.bos.orm.datasync.DtsExcludeSyncContext: keeps the current thread's statements out of data sync.
package kd.bos.orm.datasync;

/**
 * While a context is open, the statements of its thread are not copied by data sync. Nothing
 * syncs data here, so opening and closing a context change nothing.
 */
public class DtsExcludeSyncContext implements AutoCloseable {

    private DtsExcludeSyncContext() {
    }

    public static DtsExcludeSyncContext create() {
        return new DtsExcludeSyncContext();
    }

    @Override
    public void close() {
    }
}
