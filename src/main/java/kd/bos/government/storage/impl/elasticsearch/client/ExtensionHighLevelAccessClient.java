/*
 * Runs a scroll search over Elasticsearch and hands the rows to a consumer one page at a time.
 * queryByScroll takes every setting from the SearcherCondition and gets index names from
 * ElasticsearchClient.getIndices for the date window and prefix. It builds a bool query with a
 * timestamp filter, optional sorting and source filtering, then loops over scroll pages, turning
 * each hit into a string map. After the loop it clears the scroll. Requests go through esClient,
 * inherited from HighLevelAccessClient, which is built from the given ElasticsearchConfig.
 */
package kd.bos.government.storage.impl.elasticsearch.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.govern.SearcherCondition;
import kd.bos.govern.StorageExtensionSearcher;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchClient;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.Scroll;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ExtensionHighLevelAccessClient extends HighLevelAccessClient implements StorageExtensionSearcher {
    private static Log log = LogFactory.getLog(ExtensionHighLevelAccessClient.class);

    public ExtensionHighLevelAccessClient(ElasticsearchConfig elasticsearchConfig) {
        super(elasticsearchConfig);
    }

    /**
     * Rows map field names to string values, and null values are dropped. Reading stops on an
     * empty page, once the row count reaches maxSize, or when a request fails. from and to must be
     * non-null.
     */
    @Override
    public void queryByScroll(SearcherCondition condition) {
        Date from = condition.getFrom();
        Date to = condition.getTo();
        String indexPre = condition.getIndexPre();
        String[] fields = condition.getFields();
        QueryBuilder where = condition.getWhere();
        String orderby = condition.getOrderby();
        int batch = condition.getBatch();
        int maxSize = condition.getMaxSize();
        Consumer<List<Map<String, String>>> consumer = condition.getConsumer();

        boolean isAllField = fields == null || (fields.length == 1 && "*".equals(fields[0]));
        String[] indices = ElasticsearchClient.getIndices(from, to, indexPre);
        SearchSourceBuilder builder = new SearchSourceBuilder();
        // Batch sizes outside 100..5000 fall back to 2000: 50 or 6000 become 2000, while 300
        // stays.
        if (batch > 5000 || batch < 100) {
            batch = 2000;
        }
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        // Both ends of the range are inclusive, in epoch milliseconds. The optional where clause
        // is added as a must clause on top of this filter.
        boolQuery.filter(QueryBuilders.rangeQuery("timestamp").gte(from.getTime()).lte(to.getTime()));
        if (null != where) {
            boolQuery.must(where);
        }

        builder.query(boolQuery).size(batch);
        // 排序
        if (orderby != null && orderby.length() > 0) {
            // Example: "a:desc,b" sorts by a descending, then by b in the default order. An item
            // with more than one colon is skipped.
            String[] items = orderby.split(",");
            for (String item : items) {
                String[] orderPair = item.split(":");
                if (orderPair.length == 2) {
                    builder.sort(orderPair[0], SortOrder.fromString(orderPair[1]));
                } else if (orderPair.length == 1) {
                    builder.sort(orderPair[0]);
                }
            }
        }

        // 返回的字段
        if (fields != null && !isAllField) {
            // Only the listed fields come back in each hit's source. A null array or a single "*"
            // returns the whole source.
            builder.fetchSource(fields, null);
        }
        // The scroll context is kept for 30 minutes, and each scroll request below renews it by
        // passing the same Scroll.
        Scroll scroll = new Scroll(TimeValue.timeValueMinutes(30L));
        // Missing indices and an index list with no matches are allowed, so a window with absent
        // indices does not fail the search. Wildcards are not expanded.
        SearchRequest req = new SearchRequest().indices(indices).indicesOptions(IndicesOptions.fromOptions(true, true, false, false))
                .scroll(scroll).source(builder);

        SearchResponse sResponse = null;
        try {
            sResponse = esClient.search(req);
        } catch (IOException e) {
            log.error("scrollRequest error", e);
        }
        // A failed first search returns without clearing, since no scroll id was obtained.
        if (sResponse == null || sResponse.getHits() == null) {
            log.warn("scrollRequest searchResponse or hits is null");
            return;
        }
        String scrollId = sResponse.getScrollId();
        SearchHit[] hits = sResponse.getHits().getHits();
        List<Map<String, String>> result = new ArrayList<>(4);
        AtomicInteger fetchSize = new AtomicInteger(0);
        // With maxSize zero or less the loop never runs, but the scroll opened above is still
        // cleared.
        while (hits != null && hits.length > 0 && fetchSize.get() < maxSize) {
            try (TraceSpan tp = Tracer.create("queryByScroll.scrollPage2", "scrollPage")) {
                for (SearchHit hit : hits) {
                    Map<String, Object> source = hit.getSourceAsMap();
                    Map<String, String> row = new HashMap<>(4);
                    if (isAllField) {
                        source.forEach((k, v) -> {
                            if (v != null) {
                                row.put(k, v.toString());
                            }
                        });
                    } else {
                        for (String field : fields) {
                            Object v = source.get(field);
                            if (v != null) {
                                row.put(field, v.toString());
                            }
                        }
                    }
                    result.add(row);
                    // Reaching maxSize ends the page early. With batch 2000 and maxSize 2500, the
                    // consumer gets 2000 rows, then 500 rows, and one more page is still fetched
                    // before the loop test stops.
                    if (fetchSize.incrementAndGet() >= maxSize) {
                        break;
                    }
                }

                // The consumer receives the same list each time and it is cleared right after. A
                // consumer that keeps rows must copy them.
                consumer.accept(result);
                result.clear();
                SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
                scrollRequest.scroll(scroll);
                try {
                    sResponse = esClient.scroll(scrollRequest, RequestOptions.DEFAULT);
                } catch (IOException e) {
                    sResponse = null;
                    log.error("scrollRequest error", e);
                }
                if (sResponse == null || sResponse.getHits() == null) {
                    log.warn("scrollRequest searchResponse or hits is null");
                    break;
                }
                // Each response may carry a new scroll id, so the latest one is used for the next
                // request and for clearing.
                scrollId = sResponse.getScrollId();
                hits = sResponse.getHits().getHits();
            }
        }
        // The server-side scroll context is released here, after the loop ends or a page fails.
        if (scrollId == null) {
            return;
        }
        // A failed clear is only logged; the context then lasts until its 30-minute keep-alive
        // runs out.
        ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
        clearScrollRequest.addScrollId(scrollId);
        ClearScrollResponse clearScrollResponse = null;
        try {
            clearScrollResponse = esClient.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
        } catch (Exception e) {
            log.error("clearScroll error", e);
        }
        if (clearScrollResponse == null) {
            log.error("scrollRequest clearScrollResponse is null");
            return;
        }
        boolean succeeded = clearScrollResponse.isSucceeded();
        log.info("clearScrollResponse:" + succeeded);
    }
}
