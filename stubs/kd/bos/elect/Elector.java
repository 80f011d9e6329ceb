// Stand-in for the platform's kd.bos.elect.Elector: a master election among the nodes, here this node alone.
package kd.bos.elect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An election with this node as the only candidate: start makes it master and tells the
 * listeners. Starting again while master changes nothing.
 */
public class Elector {
    private final List<ElectorListener> listeners = new CopyOnWriteArrayList<>();
    private boolean master;

    Elector() {
    }

    public void registerListener(ElectorListener listener) {
        listeners.add(listener);
    }

    public synchronized void start() {
        if (master) {
            return;
        }
        master = true;
        for (ElectorListener listener : listeners) {
            listener.notifyMaster();
        }
    }
}
