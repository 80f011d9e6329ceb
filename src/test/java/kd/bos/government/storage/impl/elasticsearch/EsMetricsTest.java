/*
 * Reports two JVM gauge samples and three thread-pool samples through ESReporter once, waits until
 * both query kinds can see them, then checks the shapes that queryMetrics and queryTenantMetrics
 * return. The metrics and tenant helpers build the parameter maps for the setup polls and for the
 * assertions, so both go through the same query path. RUN and IP go into every app name, pool name
 * and metric key, which separates this run's records from those of other runs in the same indexes.
 */
package kd.bos.government.storage.impl.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageType;
import kd.bos.government.TestServers;
import kd.bos.government.reporter.ESReporter;
import kd.bos.government.storage.StorageFactory;
import kd.bos.metric.reporter.elasticsearch.MetricsPoJo;
import kd.bos.resource.balancer.monitor.metric.ThreadPoolMetricPojo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * queryMetrics and queryTenantMetrics over samples reported through ESReporter, stored 8 hours
 * ahead as the queries expect. The range starts three days back, where no daily index exists.
 */
public class EsMetricsTest {

    /**
     * Current time in base 36. It is appended to app, pool and account names so that each run uses
     * fresh names.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    private static final Random RANDOM = new Random();

    /**
     * A random 127.x.y.z address with each octet from 0 to 249. Metric keys are built from it, as
     * in IP + "-heapMemory".
     */
    private static final String IP = "127." + RANDOM.nextInt(250) + "." + RANDOM.nextInt(250) + "." + RANDOM.nextInt(250);

    /**
     * Three days (3 × 86400000 ms) before now, formatted with a literal Z suffix. It is the start
     * of every query range.
     */
    private static final String START = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .format(new Date(System.currentTimeMillis() - 3 * 86400000L));

    /**
     * Heap values are reported in bytes. The asserts expect them back in megabytes, so 256 * MB
     * comes back as 256.
     */
    private static final long MB = 1024 * 1024;

    @BeforeAll
    public static void report() {
        // Every sample time is derived from this value: the gauges get at - 2000 and at - 1000,
        // and the pools get at - 1000.
        long at = System.currentTimeMillis() + 28800000L;
        List<GovernPoJo> data = new ArrayList<>();
        // Two gauge samples: k = 0 gives used 256 MB, GC time 10, count 1 and xAxis 10:00; k = 1
        // gives 512 MB, 20, 2 and 10:01.
        for (int k = 0; k < 2; k++) {
            MetricsPoJo sample = new MetricsPoJo();
            sample.put("instanceId", IP + ":8080");
            sample.put("appName", "esbapp" + RUN);
            sample.put("ip", IP);
            sample.put("metrics_type", "gauge");
            sample.put("timestamp", at - 2000 + k * 1000);
            sample.put("xAxis", "10:0" + k);
            sample.put("kd.metrics.jvm.memory.heap.max", 1024 * MB);
            sample.put("kd.metrics.jvm.memory.heap.used", 256 * (k + 1) * MB);
            sample.put("kd.metrics.jvm.memory.heap.committed", 768 * MB);
            sample.put("kd.metrics.jvm.gc.PS-Scavenge.time", 10 * (k + 1));
            sample.put("kd.metrics.jvm.gc.PS-Scavenge.count", k + 1);
            data.add(sample);
        }
        data.add(pool(IP, "A", "1", at));
        data.add(pool(IP, "B", "2", at));
        // Pool A again, but under an ip that only begins with IP. The tenant test expects pool A
        // once, so this row must not match IP.
        data.add(pool(IP + "9", "A", "1", at));
        new ESReporter().reporter(data);
        // Setup blocks until the heap series holds both samples and the tenant query below answers
        // three rows. The tests can then read without waiting.
        TestServers.poll(() -> metrics(false), r -> r.containsKey(IP + "-heapMemory")
                && r.getJSONObject(IP + "-heapMemory").getJSONArray("used").size() == 2, 30000);
        TestServers.poll(() -> tenant(null, IP + "-esbpoolA" + RUN, IP + "9-esbpoolB" + RUN), r -> r.size() == 3, 30000);
    }

    @Test
    public void queryMetricsListsInstancesThenSeries() {
        JSONObject init = metrics(true);
        assertEquals(Collections.singleton("instanceList"), init.keySet());
        // The instance key is the app name, a newline, then the ip.
        assertEquals("dead", init.getJSONObject("instanceList").get("esbapp" + RUN + "\n" + IP));

        JSONObject series = metrics(false);
        JSONObject heap = series.getJSONObject(IP + "-heapMemory");
        assertEquals(Arrays.asList(256L, 512L), heap.get("used"));
        assertEquals(Arrays.asList(1024L, 1024L), heap.get("max"));
        assertEquals(Arrays.asList("10:00", "10:01"), heap.get("xAxis"));
        JSONObject gc = series.getJSONObject(IP + "-GCDuration");
        // GC values come back as plain ints, unlike the heap values, which come back as longs.
        assertEquals(Arrays.asList(10, 20), gc.get("youngGc"));
        assertEquals(Arrays.asList(1, 2), gc.get("youngGcCount"));
    }

    @Test
    public void queryTenantMetricsMatchesIpAndResourceOrAccount() {
        assertEquals(Arrays.asList("esbpoolA" + RUN, "esbpoolB" + RUN),
                names(tenant(null, IP + "-esbpoolA" + RUN, IP + "-esbpoolB" + RUN)));
        // With the account dimension, IP-esbacct2 matches the pool whose accountId is esbacct2,
        // and that is pool B.
        assertEquals(Collections.singletonList("esbpoolB" + RUN), names(tenant("account", IP + "-esbacct2" + RUN)));
    }

    private static ThreadPoolMetricPojo pool(String ip, String pool, String account, long at) {
        ThreadPoolMetricPojo metric = new ThreadPoolMetricPojo();
        metric.put("ip", ip);
        metric.put("resourceName", "esbpool" + pool + RUN);
        metric.put("accountId", "esbacct" + account + RUN);
        metric.put("timestamp", at - 1000);
        return metric;
    }

    /**
     * init true asks only for the instance list. init false asks for the series of the named
     * metrics.
     */
    private static JSONObject metrics(boolean init) {
        Map<String, Object> params = new HashMap<>();
        params.put("start", START);
        params.put("init", init);
        params.put("metrics", Arrays.asList(IP + "-heapMemory", IP + "-GCDuration"));
        return StorageFactory.getStorage(StorageType.ELASTICSEARCH).queryMetrics(params);
    }

    /**
     * A null dimension matches ip and resource name. "account" matches ip and accountId.
     */
    private static JSONArray tenant(String dimension, String... metrics) {
        Map<String, Object> params = new HashMap<>();
        params.put("start", START);
        params.put("dimension", dimension);
        params.put("metrics", Arrays.asList(metrics));
        return StorageFactory.getStorage(StorageType.ELASTICSEARCH).queryTenantMetrics(params);
    }

    private static List<String> names(JSONArray rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            names.add(rows.getJSONObject(i).getString("resourceName"));
        }
        // Sorted so that the asserts do not depend on hit order.
        Collections.sort(names);
        return names;
    }
}
