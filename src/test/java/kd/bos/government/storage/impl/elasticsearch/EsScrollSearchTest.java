/*
 * Tests scroll queries on the registered Elasticsearch searcher, run over 120 node-health rows
 * that the registered reporter writes once before all tests. Every query goes through condition(),
 * which limits results to this run's node value, a one-day time window and the apm_nodehealth_
 * index prefix. scroll() gathers the pages handed to the consumer so tests can check page sizes,
 * fields and order. One test puts a socket relay between the client and the node, then cuts it
 * after the first page to see how the scroll ends.
 */
package kd.bos.government.storage.impl.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kd.bos.govern.GovernPoJo;
import kd.bos.govern.SearcherCondition;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.StorageSearcherRegister;
import kd.bos.government.StorageReporterService;
import kd.bos.government.TestServers;
import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.storage.impl.elasticsearch.client.ExtensionHighLevelAccessClient;
import kd.bos.mservice.monitor.report.pojo.NodeHealthPojo;

import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The searcher the service registers, over 120 node-health rows reported through the registered
 * Elasticsearch reporter.
 */
public class EsScrollSearchTest {

    /**
     * Unique per run, so the term filter on node.keyword only sees rows from this run.
     */
    private static final String NODE = "esb" + Long.toString(System.currentTimeMillis(), 36);

    private static final long NOW = System.currentTimeMillis();

    private static final int ROWS = 120;

    @BeforeAll
    public static void report() {
        new StorageReporterService().start();
        List<GovernPoJo> rows = new ArrayList<>();
        for (int i = 0; i < ROWS; i++) {
            NodeHealthPojo row = new NodeHealthPojo();
            row.put("node", NODE);
            row.put("seq", i);
            // seq 0 gets the newest timestamp and seq 119 the oldest.
            row.put("timestamp", NOW - i);
            rows.add(row);
        }
        StorageReporterRegister.getEsImpl().reporter(rows);
        // Waits up to 30000 ms until a single large scroll sees all 120 rows.
        TestServers.poll(() -> count(scroll(null, null, 1000, 1000)), c -> c >= ROWS, 30000);
    }

    @Test
    public void queryByScrollHandsEveryRowPageByPageWithFieldsAndOrder() {
        List<List<Map<String, String>>> pages = scroll(new String[] {"seq"}, "seq:desc", 100, 1000);
        // Sorting descending with batch 100 gives a full page of 100 and a remainder of 20.
        assertEquals(Arrays.asList(100, 20), sizes(pages));
        assertEquals(Collections.singleton("seq"), pages.get(0).get(0).keySet());
        List<String> seqs = new ArrayList<>();
        pages.forEach(page -> page.forEach(row -> seqs.add(row.get("seq"))));
        // Values come back as strings, and seq:desc puts "119" first and "0" last.
        assertEquals("119", seqs.get(0));
        assertEquals("0", seqs.get(ROWS - 1));
        // 120 distinct values show no row is repeated across the two pages.
        assertEquals(ROWS, new HashSet<>(seqs).size());
    }

    @Test
    public void maxSizeStopsTheRowsAndABatchBelowHundredFallsBack() {
        List<List<Map<String, String>>> pages = scroll(null, null, 50, 110);
        // One page of 110 shows maxSize cut the 120 rows to 110 and that pages were not 50 rows
        // each.
        assertEquals(Collections.singletonList(110), sizes(pages));
        // With no field list every stored field comes back.
        assertEquals(new HashSet<>(Arrays.asList("node", "seq", "timestamp")), pages.get(0).get(0).keySet());
    }

    @Test
    public void aPageThatCannotBeFetchedEndsTheScrollWithoutRepeatingTheLastOne() throws Exception {
        // The acceptor thread adds sockets while the consumer iterates over them, hence a
        // copy-on-write list.
        List<Socket> sockets = new CopyOnWriteArrayList<>();
        // Port 0 takes a free ephemeral port on loopback; the client below connects to that port.
        try (ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // A relay to the node that goes away once the first page has come.
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        Socket in = relay.accept();
                        // Each accepted connection gets its own connection to the local node, and
                        // bytes are copied both ways.
                        Socket out = new Socket("127.0.0.1", 9200);
                        sockets.add(in);
                        sockets.add(out);
                        pipe(in, out);
                        pipe(out, in);
                    }
                } catch (IOException closed) {
                    // the relay is gone
                }
            });
            // Daemon, so the blocked accept cannot keep the JVM alive.
            acceptor.setDaemon(true);
            acceptor.start();
            List<Integer> sizes = new ArrayList<>();
            // After the first page is recorded, the relay and every open socket are closed, so any
            // later page request fails.
            SearcherCondition condition = condition(null, null, 100, 1000, page -> {
                sizes.add(page.size());
                try {
                    relay.close();
                    for (Socket socket : sockets) {
                        socket.close();
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            // A client built directly on the relay port, bypassing the registered searcher.
            new ExtensionHighLevelAccessClient(new ElasticsearchConfig("127.0.0.1", relay.getLocalPort(), null, null, "http", null, null))
                    .queryByScroll(condition);
            // Exactly one page of 100 means the failure stopped the scroll and the first page was
            // not delivered again.
            assertEquals(Collections.singletonList(100), sizes);
        }
    }

    private static void pipe(Socket from, Socket to) {
        Thread copy = new Thread(() -> {
            try {
                byte[] buffer = new byte[8192];
                // Copies until the stream reports end or a closed socket throws.
                for (int n; (n = from.getInputStream().read(buffer)) > 0; ) {
                    to.getOutputStream().write(buffer, 0, n);
                }
            } catch (IOException closed) {
                // one side is gone
            }
        });
        copy.setDaemon(true);
        copy.start();
    }

    private static List<List<Map<String, String>>> scroll(String[] fields, String orderby, int batch, int maxSize) {
        List<List<Map<String, String>>> pages = new ArrayList<>();
        // Each page is copied into a new list before it is kept.
        StorageSearcherRegister.getEsImpl().queryByScroll(condition(fields, orderby, batch, maxSize, page -> pages.add(new ArrayList<>(page))));
        return pages;
    }

    private static SearcherCondition condition(String[] fields, String orderby, int batch, int maxSize,
            Consumer<List<Map<String, String>>> consumer) {
        SearcherCondition condition = new SearcherCondition();
        // The window runs from one day before NOW to one minute after, covering every reported
        // timestamp.
        condition.setFrom(new Date(NOW - 86400000L));
        condition.setTo(new Date(NOW + 60000));
        condition.setIndexPre("apm_nodehealth_");
        condition.setFields(fields);
        condition.setWhere(QueryBuilders.termQuery("node.keyword", NODE));
        condition.setOrderby(orderby);
        condition.setBatch(batch);
        condition.setMaxSize(maxSize);
        condition.setConsumer(consumer);
        return condition;
    }

    private static List<Integer> sizes(List<List<Map<String, String>>> pages) {
        List<Integer> sizes = new ArrayList<>();
        pages.forEach(page -> sizes.add(page.size()));
        return sizes;
    }

    private static int count(List<List<Map<String, String>>> pages) {
        // Example: pages of 100 and 20 sum to 120.
        return sizes(pages).stream().mapToInt(Integer::intValue).sum();
    }
}
