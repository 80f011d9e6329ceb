// Stand-in server launcher for the tests: runs one Elasticsearch node on loopback from Maven's jars.
package esnode;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * A single-node cluster with the Netty4 transport. Arguments: path.home, then the HTTP port
 * (default 9200). The node runs until the process is stopped.
 */
public class EsNode extends Node {

    private EsNode(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null),
                Collections.singletonList(Netty4Plugin.class), true);
    }

    public static void main(String[] args) throws Exception {
        Settings settings = Settings.builder()
                .put("path.home", args[0])
                .put("cluster.name", "monitor-test")
                .put("node.name", "node-1")
                .put("network.host", "127.0.0.1")
                .put("http.port", args.length > 1 ? args[1] : "9200")
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        Node node = new EsNode(settings).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        new CountDownLatch(1).await();
    }

    @Override
    protected void registerDerivedNodeNameWithLogger(String nodeName) {
        // node.name is set above, so no name is derived.
    }
}
