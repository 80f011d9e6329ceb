package kd.bos.government.storage.impl.elasticsearch.client.v8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.elasticsearch.util.ESUtil;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.eventdata.EventData;
import kd.bos.government.Constant;
import kd.bos.government.reporter.ESReporter;
import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.util.ElasticSearchUtil;

import org.apache.http.HttpHost;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.common.Strings;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.junit.jupiter.api.Test;

public class EsVersionTest {

    @Test
    public void getVersionReadsTheNodeThenTheCache() throws IOException {
        assertEquals(6, ElasticSearchUtil.getVersion(new ElasticsearchConfig()));
        // The cache is keyed by host:port, so this entry belongs to the node that the default
        // config reached.
        assertEquals(Integer.valueOf(6), ESUtil.getESMainVersionFromCache("127.0.0.1", 9200));

        // A server that answers 7 once: after it stops, only the cache can still give 7 (a failed
        // read gives the default 6).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same root document. Its main version is the text before the first
        // dot of "7.17.1", which is 7.
        server.createContext("/", exchange -> {
            byte[] body = "{\"version\":{\"number\":\"7.17.1\"}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 let the system choose a free port, so the real port has to be read back from the
        // running server.
        ElasticsearchConfig config =
                new ElasticsearchConfig("127.0.0.1", server.getAddress().getPort(), null, null, "http", null, null);
        assertEquals(7, ElasticSearchUtil.getVersion(config));
        // A delay of 0 closes the listener without waiting for open exchanges to finish.
        server.stop(0);
        assertEquals(7, ElasticSearchUtil.getVersion(config));
    }

    @Test
    public void clientAboveSixSearchesTheNodeAndParsesHitsAndAggregations() throws Exception {
        // The current millis in base 36 makes a tag unique to this run. The query below then
        // ignores documents left over from earlier runs.
        String run = "esb" + Long.toString(System.currentTimeMillis(), 36);
        List<GovernPoJo> events = new ArrayList<>();
        // Two "start" events and one "stop" event give the expected bucket counts of 2 and 1.
        for (String kind : Arrays.asList("start", "start", "stop")) {
            EventData event = new EventData();
            event.put("esbRun", run);
            event.put("kind", kind);
            events.add(event);
        }
        new ESReporter().reporter(events);

        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The first index is named by today's local date. With ignoreUnavailable and
        // allowNoIndices set, a missing index is skipped rather than failing the request.
        SearchRequest request = new SearchRequest(Constant.EVENT_DATA_INDEX_PRE + today,
                Constant.EVENT_DATA_INDEX_PRE + "2001-01-01")
                .indicesOptions(IndicesOptions.fromOptions(true, true, false, false))
                .source(new SearchSourceBuilder().query(QueryBuilders.termQuery("esbRun.keyword", run))
                        .aggregation(AggregationBuilders.terms("by_kind").field("kind.keyword")));
        // The client is closed by try-with-resources; its second argument is a server main
        // version.
        try (RestHighLevelClientV8 client =
                new RestHighLevelClientV8(RestClient.builder(new HttpHost("127.0.0.1", 9200, "http")), 7)) {
            SearchResponse response = client.search(request);
            long deadline = System.currentTimeMillis() + 30000;
            // The reported documents may not be searchable at once, so the search is retried every
            // 300 ms for up to 30 seconds until all three are counted.
            while (response.getHits().getTotalHits() < 3 && System.currentTimeMillis() < deadline) {
                Thread.sleep(300);
                response = client.search(request);
            }
            // The default page size of 10 is enough to return all three hits.
            assertEquals(3, response.getHits().getHits().length);
            // All three documents carry the same esbRun, so whichever hit comes first gives the
            // same value.
            assertEquals(run, response.getHits().getAt(0).getSourceAsMap().get("esbRun"));
            Terms kinds = response.getAggregations().get("by_kind");
            assertEquals(2, kinds.getBucketByKey("start").getDocCount());
            assertEquals(1, kinds.getBucketByKey("stop").getDocCount());
        }
    }

    @Test
    public void dateHistogramWritesFixedIntervalOnlyWhenSet() {
        // Strings.toString renders the builder as JSON, so the check works on the serialized key
        // and value.
        assertTrue(Strings.toString(new DateHistogramAggregationBuilderV8("h").fixedInterval("1s").field("timestamp"))
                .contains("\"fixed_interval\":\"1s\""));
        // Without a fixedInterval call, the key must not appear at all.
        assertFalse(Strings.toString(new DateHistogramAggregationBuilderV8("h").field("timestamp"))
                .contains("fixed_interval"));
    }
}
