// Stand-in for the platform's kd.bos.framework.zoowhisper.ZooEventifyCenterFactory: gives the node store.
package kd.bos.framework.zoowhisper;

/**
 * The one node store of this JVM.
 */
public class ZooEventifyCenterFactory {
    private static final ZooEventifyCenter MESSAGE_CENTER = new ZooEventifyCenter();

    public static ZooEventifyCenter getMessageCenter() {
        return MESSAGE_CENTER;
    }
}
