// Stand-in for the platform's kd.bos.elect.ElectorListener: told when this node becomes or stops being master.
package kd.bos.elect;

/**
 * Election outcome callbacks.
 */
public interface ElectorListener {

    void notifyMaster();

    void notifyLostMaster();
}
