// Stand-in for the platform's kd.bos.elasticsearch.util.ESUtil: finds and caches the main version of an Elasticsearch server.
package kd.bos.elasticsearch.util;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestHighLevelClient;

/**
 * Server versions, cached by host and port.
 */
public class ESUtil {
    private static final Map<String, Integer> VERSION_CACHE = new ConcurrentHashMap<>();

    /**
     * The cached main version of the server at host and port, or null until it is known.
     */
    public static Integer getESMainVersionFromCache(String host, int port) {
        return VERSION_CACHE.get(host + ":" + port);
    }

    /**
     * Reads version.number from the server's root endpoint, e.g. 6 for "6.8.23", and caches it
     * for every node of the client.
     */
    public static int getESMainVersion(RestHighLevelClient client) throws IOException {
        Response response = client.getLowLevelClient().performRequest(new Request("GET", "/"));
        String number = JSON.parseObject(EntityUtils.toString(response.getEntity()))
                .getJSONObject("version").getString("number");
        int version = Integer.parseInt(number.substring(0, number.indexOf('.')));
        for (Node node : client.getLowLevelClient().getNodes()) {
            VERSION_CACHE.put(node.getHost().getHostName() + ":" + node.getHost().getPort(), version);
        }
        return version;
    }
}
