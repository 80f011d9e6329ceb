// Stand-in for the platform's kd.bos.dlock.DLock: a distributed lock by path, kept in this JVM.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A lock on a path. While one DLock object holds a path, tryLock of any other DLock object on the
 * same path fails.
 */
public class DLock {
    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String path;

    private DLock(String path) {
        this.path = path;
    }

    public static DLock create(String path) {
        return new DLock(path);
    }

    /**
     * Takes the lock without waiting; false when another DLock object holds it.
     */
    public boolean tryLock() {
        DLock holder = HOLDERS.putIfAbsent(path, this);
        return holder == null || holder == this;
    }

    /**
     * Releases the lock if this object holds it; otherwise does nothing.
     */
    public void unlock() {
        HOLDERS.remove(path, this);
    }
}
