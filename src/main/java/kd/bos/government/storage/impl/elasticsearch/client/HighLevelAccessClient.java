/*
 * Provides the Elasticsearch storage client for the monitoring data: it writes index requests and
 * answers the read queries for topology, API calls, rate-limit ("armor") link data, events,
 * traces, JVM metrics and tenant metrics, and it drops expired daily indices. The constructor
 * reads the server major version, keeps the config in a static field and builds one
 * RestHighLevelClientV8 plus a batching BulkProcessor, which every later method shares. Most
 * queries choose daily index names with ElasticsearchClient.getIndices(from, to, prefix), tolerate
 * missing indices, and flatten aggregation buckets or hits into maps and fastjson objects.
 * Trace-tree building walks spans recursively and keeps a running offset in the instance field
 * position between calls.
 */
package kd.bos.government.storage.impl.elasticsearch.client;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.net.ssl.SSLContext;

import kd.bos.framework.instance.ClusterInstances;
import kd.bos.government.Constant;
import kd.bos.government.reporter.ESReporter;
import kd.bos.government.storage.StorageRequest;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchClient;
import kd.bos.government.storage.impl.elasticsearch.client.v8.DateHistogramAggregationBuilderV8;
import kd.bos.government.storage.impl.elasticsearch.client.v8.RestHighLevelClientV8;
import kd.bos.government.util.ElasticSearchUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.Aggregator;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.avg.AvgAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.avg.ParsedAvg;
import org.elasticsearch.search.aggregations.metrics.max.ParsedMax;
import org.elasticsearch.search.aggregations.metrics.sum.ParsedSum;
import org.elasticsearch.search.aggregations.metrics.tophits.ParsedTopHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.collapse.CollapseBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Every method talks to the cluster through esClient, which init assigns. If init failed, esClient
 * and bulkProcessor stay null and each call ends in that method's own exception handling.
 */
public class HighLevelAccessClient implements ElasticsearchClient {

    /**
     * Aggregation names are used twice: once to build the request and again to read the bucket
     * back from the response. Both sides must use the same string. The literals "agg_srcService"
     * used in some methods equal this constant, which is why reading with the constant still finds
     * them.
     */
    private static final String AGG_SRC_SERVICE = "agg_srcService";

    private static final String AGG_DESC_SERVICE = "agg_descService";

    private static final String AGG_SRC_SERVICE_TYPE = "agg_srcServiceType";

    private static final String AGG_DESC_SERVICE_TYPE = "agg_descServiceType";

    /**
     * Duration field of topology and API call documents. The code treats it as microseconds: it
     * divides by 1000 before showing "ms" and shows "μs" below that.
     */
    private static final String DURATION_MICROS = "durationMicros";

    private static final String APP_ID = "appId";

    private static final String TIMESTAMP = "timestamp";

    private static final String CLOUD = "cloud";

    private static final String SIGNATURE_KEYWORD = "signature.keyword";

    private static final String COLLECTION_TIME = "collectionTime";

    private static final String DURATION = "duration";

    private static final String CHILDREN = "children";

    private static final String PARENT_ID = "parentId";

    private static final String ID = "id";

    /**
     * Separates ip from metric name in the "ip-metric" strings the metric queries receive and
     * return. Only the first two pieces of a split are used.
     */
    private static final String METRIC_SPLIT_SYMBOL = "-";

    /**
     * The metric field names are built by concatenation. For example, METRIC_MEMORY_PRE + "heap" +
     * ".max" gives "kd.metrics.jvm.memory.heap.max", and METRIC_GC + "PS-Scavenge.time" gives
     * "kd.metrics.jvm.gc.PS-Scavenge.time".
     */
    private static final String METRIC_JVM = "kd.metrics.jvm.";

    private static final String METRIC_MEMORY_PRE = METRIC_JVM + "memory.";

    private static final String METRIC_GC = METRIC_JVM + "gc.";

    private static final String METRIC_SYSTEM = METRIC_JVM + "system.";

    private static final String USED = "used";

    private static final String MAX = "max";

    private static final String COMMITTED = "committed";

    /**
     * These are literal markers placed in topology node labels, for example "3{#node#}\nname" or
     * "{#instance#}\nid". Nothing here replaces them.
     */
    private static final String NODE_PLACEHOLDER = "{#node#}";

    private static final String ONE_NODE_PLACEHOLDER = "1" + NODE_PLACEHOLDER;

    private static final String INSTANCE_PLACEHOLDER = "{#instance#}";


    /**
     * Default cap for terms-aggregation bucket counts and hit counts. Several methods let the
     * system property monitor.apicall.limit.es.count override it.
     */
    private static final int AGG_QUERY_SIZE = 2000;

    /**
     * Divisor of 1048576 used by the memory charts. A stored value of 536870912 becomes 512 after
     * integer division.
     */
    private static final long unit = 1024 * 1024;

    private static final Log logger = LogFactory.getLog(HighLevelAccessClient.class);

    /**
     * Static, so every constructor call overwrites it. traceList reads the version from it, which
     * means it sees the config of the most recently built instance.
     */
    private static ElasticsearchConfig elasticsearchConfig;

    /**
     * Assigned only inside init. It stays null when building the client threw.
     */
    protected RestHighLevelClientV8 esClient;

    private BulkProcessor bulkProcessor;

    /**
     * Running offset, in the same units as the span duration field, that the trace layout methods
     * read and advance while they walk one tree.
     */
    private float position = 0.0F;

    /**
     * Major server version, read once at construction. A value of 6 or below selects the older
     * date-histogram interval call in queryArmorLinkData.
     */
    private int version;

    public HighLevelAccessClient(ElasticsearchConfig elasticsearchConfig) {
        super();
        // Read before init because init hands version to RestHighLevelClientV8.
        this.version = ElasticSearchUtil.getVersion(elasticsearchConfig);
        HighLevelAccessClient.elasticsearchConfig = elasticsearchConfig;
        init(elasticsearchConfig);
    }

    /**
     * Any exception while building TLS material or the client is logged and swallowed. The
     * constructor therefore always returns, possibly with esClient and bulkProcessor still null.
     */
    private void init(ElasticsearchConfig elasticsearchConfig) {
        try {
            String userName = elasticsearchConfig.getUserName();
            String password = elasticsearchConfig.getPassword();
            IOReactorConfig.Builder custom = IOReactorConfig.custom();
            // setDefaultMaxIoThreadCount is a static setting on the builder class, so it applies
            // to every IOReactorConfig built afterwards in the JVM. setIoThreadCount fixes this
            // client's reactor at two I/O threads.
            IOReactorConfig.Builder.setDefaultMaxIoThreadCount(2);
            custom.setIoThreadCount(2);
            SSLContext sslContext = null;
            // TLS is configured only when the schema is exactly "https". Any other value leaves
            // sslContext null.
            if ("https".equals(elasticsearchConfig.getSchema())) {
                // With no certificate path, the default SSLContext is used, which relies on the
                // JVM's default trust material.
                if (StringUtils.isEmpty(elasticsearchConfig.getCertPath())) {
                    sslContext = SSLContexts.createDefault();
                } else {
                    // The certificate path goes through FileUtils.checkFileUrl and is loaded as a
                    // PKCS12 trust store, unlocked with the configured certificate password. A
                    // null password throws here and ends init.
                    Path trustStorePath = Paths.get(FileUtils.checkFileUrl(elasticsearchConfig.getCertPath()));
                    KeyStore trustStore = KeyStore.getInstance("pkcs12");
                    try (InputStream inputStream = Files.newInputStream(trustStorePath)) {
                        trustStore.load(inputStream, elasticsearchConfig.getCertPassword().toCharArray());
                        SSLContextBuilder sslContextBuilder =
                                SSLContexts.custom().loadTrustMaterial(trustStore, null);
                        sslContext = sslContextBuilder.build();
                    }
                }

            }
            // Copied into a final local because the lambda below may only capture effectively
            // final variables, and sslContext is assigned in several branches.
            final SSLContext finalSslContext = sslContext;
            RestClientBuilder builder =
                    RestClient
                            .builder(
                                    elasticsearchConfig.getHttpHosts())
                              .setHttpClientConfigCallback(httpClientBuilder -> {
                                            // Auth caching is disabled on the async HTTP client
                                            // this builder produces.
                                            httpClientBuilder.disableAuthCaching();
                                            httpClientBuilder.setSSLContext(finalSslContext);
                                            // Basic credentials are registered for any scope only
                                            // when both user name and password are non-null. Empty
                                            // strings still count as present.
                                            if (userName != null && password != null) {
                                                final CredentialsProvider credentialsProvider =
                                                        new BasicCredentialsProvider();
                                                credentialsProvider.setCredentials(AuthScope.ANY,
                                                        new UsernamePasswordCredentials(userName, password));
                                                httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                                            }
                                            // The two-thread reactor config is attached last, and
                                            // its builder is returned as the callback result.
                                            return httpClientBuilder.setDefaultIOReactorConfig(custom.build());
                                        });
            esClient = new RestHighLevelClientV8(builder, version);
            // Must run after esClient is assigned, because the processor's consumer calls
            // esClient.bulkAsync when it flushes.
            createBulkProcess();
        } catch (Exception e) {
            logger.error("init highLevelAccessClient error", e);
        }

    }

    /**
     * Builds the shared BulkProcessor that asyncExecute feeds. All three listener callbacks are
     * empty, so the outcome of each flushed bulk, success or failure, is not observed here.
     */
    private void createBulkProcess() {
        BulkProcessor.Listener listener = new BulkProcessor.Listener() {
            @Override
            public void beforeBulk(long l, BulkRequest bulkRequest) {

            }

            @Override
            public void afterBulk(long l, BulkRequest bulkRequest, BulkResponse bulkResponse) {

            }

            @Override
            public void afterBulk(long l, BulkRequest bulkRequest, Throwable throwable) {

            }
        };

        // The processor hands every batch to esClient.bulkAsync with default request options. The
        // processor drives the listener it receives.
        BiConsumer<BulkRequest, ActionListener<BulkResponse>> consumer =
                (bulkRequest, bulkLister) -> esClient.bulkAsync(bulkRequest, RequestOptions.DEFAULT,
                        bulkLister);
        // A batch is flushed at whichever comes first: 1000 actions, 10 MB of payload, or 3
        // seconds since the last flush. Up to 3 batches may be in flight. The constant backoff of
        // 100 ms with 0 retries means a rejected batch is not resent.
        this.bulkProcessor = BulkProcessor.builder(consumer, listener)
                .setBulkActions(1000)
                .setBulkSize(new ByteSizeValue(10L, ByteSizeUnit.MB))
                .setFlushInterval(TimeValue.timeValueSeconds(3L))
                .setConcurrentRequests(3)
                .setBackoffPolicy(BackoffPolicy.constantBackoff(TimeValue.timeValueMillis(100L), 0))
                .build();
    }

    /**
     * Synchronous write: gathers all requests into one BulkRequest and waits for the response.
     * Exceptions from the bulk call are logged; the response is not inspected, so per-item
     * failures go unreported.
     */
    @Override
    public void execute(List<StorageRequest> storageRequests) {
        BulkRequest bulkRequest = new BulkRequest();
        for (StorageRequest storageRequest : storageRequests) {
            // The cast is outside the try block. A StorageRequest that is not an IndexRequest
            // throws ClassCastException to the caller before anything is sent.
            bulkRequest.add((IndexRequest)storageRequest);
        }
        try {
            esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
        } catch (Exception e) {
            logger.error("bulk execute error", e);
        }
    }

    /**
     * Returns as soon as the requests are queued in bulkProcessor. Sending happens later on the
     * processor's flush rules. Any exception, including a failed cast, is logged and the
     * remaining requests of the list are skipped.
     */
    @Override
    public void asyncExecute(List<StorageRequest> storageRequests) {
        try {
            for (StorageRequest storageRequest : storageRequests) {
                bulkProcessor.add((IndexRequest)storageRequest);
            }
        } catch (Exception e) {
            logger.error("bulk asyncExecute error", e);
        }
    }

    /**
     * Only the service-level view is produced. A non-empty instance returns an empty list without
     * querying, and any unchecked exception from queryServices also yields an empty list.
     */
    @Override
    public List<Map<String, Object>> queryTopology(Date from, Date to, String instance) {
        try {
            if (StringUtils.isEmpty(instance)) {
                return queryServices(from, to);
            }
        } catch (Exception exception) {
            return Collections.EMPTY_LIST;
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Builds a two-level service tree. The first search aggregates calls by source service, then
     * by destination service, with the average durationMicros. Each source becomes a node whose
     * children are its destinations plus the components found by queryComponent. Destinations that
     * never appear as a source become extra top-level nodes. Example: with calls A→B and B→C, A
     * and B come from the buckets and C is added afterwards with its own component children.
     */
    private List<Map<String, Object>> queryServices(Date from, Date to) {
        List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>(32);
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            TermsAggregationBuilder componentBuilder =
                    AggregationBuilders.terms(AGG_SRC_SERVICE).field("srcService.keyword").size(100);
            componentBuilder.subAggregation(AggregationBuilders.terms(AGG_DESC_SERVICE).field("descService.keyword")
                    .size(100).subAggregation(AggregationBuilders.avg("avg_time").field(DURATION_MICROS)));
            sourceBuilder.aggregation(componentBuilder);
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            // Inclusive range on the epoch-millisecond timestamp field.
            boolQueryBuilder.must(QueryBuilders.rangeQuery(TIMESTAMP).gte(from.getTime()).lte(to.getTime()));
            sourceBuilder.query(boolQueryBuilder);
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, kd.bos.government.Constant.TOPOLOGY_SERVICE_PRE));
            // fromOptions(true, true, false, false) ignores unavailable indices, allows no index
            // to match, and expands wildcards to neither open nor closed indices. A day without an
            // index therefore does not fail the search. Every query below uses the same setting.
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest);
            RestStatus status = searchResponse.status();
            // Any status other than 200 leaves ret empty.
            if (status.getStatus() == 200) {
                Aggregations aggregations = searchResponse.getAggregations();
                // Collects every destination name so the loop after the buckets can spot
                // destinations that were never a source.
                Set<String> child = new HashSet<String>(8);
                if (aggregations != null) {
                    Terms agg_srcService = aggregations.get(AGG_SRC_SERVICE);
                    for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                        String key = bucket.getKeyAsString();
                        Terms agg_descService = bucket.getAggregations().get(AGG_DESC_SERVICE);
                        Map<String, Object> parentNode = new HashMap<String, Object>(8);
                        parentNode.put("name", key);
                        parentNode.put("type", CLOUD);
                        List<Map<String, Object>> childrens = new ArrayList<Map<String, Object>>(32);
                        for (Terms.Bucket bucket1 : agg_descService.getBuckets()) {
                            Map<String, Object> childNode = new HashMap<String, Object>(8);
                            String keyAsString = bucket1.getKeyAsString();
                            childNode.put("name", keyAsString);
                            childNode.put("type", CLOUD);
                            ParsedAvg avg_time = bucket1.getAggregations().get("avg_time");
                            // The average is kept as microseconds here, unlike
                            // queryServiceInstTopology, which converts to milliseconds.
                            childNode.put("cost", (Double)avg_time.getValue());
                            childrens.add(childNode);
                            child.add(keyAsString);

                        }
                        // Issues one extra search per source bucket, so the number of requests
                        // grows with the number of source services.
                        childrens.addAll(queryComponent(from, to, key));
                        parentNode.put(CHILDREN, childrens);
                        ret.add(parentNode);
                    }

                }
                // contain scans ret linearly, so a destination that is also a source is not added
                // a second time.
                for (String name : child) {
                    if (!contain(ret, name)) {
                        Map<String, Object> node = new HashMap<String, Object>(8);
                        node.put("name", name);
                        node.put("type", CLOUD);

                        node.put(CHILDREN, queryComponent(from, to, name));
                        ret.add(node);
                    }
                }
            }

        } catch (IOException e) {
            return Collections.emptyList();
        }
        return ret;
    }

    /**
     * Linear search by the "name" entry. Returns false for an empty list.
     */
    private boolean contain(List<Map<String, Object>> list, String name) {
        for (Map<String, Object> map : list) {
            String nodeName = (String)map.get("name");
            if (name.equals(nodeName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 拓扑耗时排序查询
     *
     * @param from
     * @param to
     * @param source
     * @param target
     * @param orderType
     * @param topLine
     * @param usedTime
     * @param rangeOrder
     * @return
     */
    @Override
    public JSONObject queryInvokeDetail(Date from, Date to, String source, String target, String orderType,
        int topLine, int usedTime, String rangeOrder) {
        JSONObject topoData = new JSONObject();
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            // Filter context is used, so these clauses restrict hits without scoring. usedTime is
            // compared directly with durationMicros.
            boolQueryBuilder.filter(QueryBuilders.rangeQuery(DURATION_MICROS).gte(usedTime));
            boolQueryBuilder.filter(QueryBuilders.rangeQuery(TIMESTAMP).gte(from.getTime()).lte(to.getTime()));
            // termsQuery with a single value acts as an exact match on the keyword subfield.
            boolQueryBuilder.filter(QueryBuilders.termsQuery("srcServiceInstanceId" + ".keyword", source));
            boolQueryBuilder.filter(QueryBuilders.termsQuery("descServiceInstanceId" + ".keyword", target));
            sourceBuilder.query(boolQueryBuilder);

            if (rangeOrder.equals(SortOrder.DESC.toString())) {
                sourceBuilder.sort(orderType, SortOrder.DESC);
            } else if (rangeOrder.equals(SortOrder.ASC.toString())) {
                sourceBuilder.sort(orderType, SortOrder.ASC);
            }

            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, kd.bos.government.Constant.TOPOLOGY_SERVICE_PRE));

            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            // Set after searchRequest.source, but the request holds the same builder object, so
            // the topLine limit still reaches the search.
            sourceBuilder.size(topLine);
            List<Map<String, Object>> apis = new ArrayList<Map<String, Object>>(32);
            SearchResponse searchResponse = esClient.search(searchRequest);
            SearchHit[] hits = searchResponse.getHits().getHits();

            for (SearchHit hit : hits) {
                apis.add(hit.getSourceAsMap());
            }

            topoData.put("data", apis);

        } catch (Exception e) {
            logger.error("query topo error,", e);
            topoData.put("data", Collections.emptyList());
        }
        return topoData;
    }

    /**
     * Lists the component calls made by one service from the per-instance topology indices. It
     * aggregates destinations of that service and reads one sample document per destination to get
     * protocol and destComponent. Each destination becomes a node named with the component prefix
     * and carrying its average durationMicros.
     */
    private List<Map<String, Object>> queryComponent(Date from, Date to, String instance) {
        List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>(32);
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            TermsAggregationBuilder componentBuilder =
                    AggregationBuilders.terms(AGG_SRC_SERVICE).field("srcService.keyword").size(100);
            TermsAggregationBuilder descService =
                    AggregationBuilders.terms(AGG_DESC_SERVICE).field("descService.keyword").size(100);
            // One sample document per destination supplies the protocol and destComponent fields.
            // The code takes these as representative of the whole bucket.
            descService.subAggregation(AggregationBuilders.topHits("doc_Source").size(1));
            descService.subAggregation(AggregationBuilders.avg("avg_time").field(DURATION_MICROS));
            componentBuilder.subAggregation(descService);
            sourceBuilder.aggregation(componentBuilder);
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            // The query already limits hits to one source service, so the outer terms level yields
            // at most that single bucket.
            boolQueryBuilder.must(QueryBuilders.termQuery("srcService.keyword", instance));
            boolQueryBuilder.must(QueryBuilders.rangeQuery(TIMESTAMP).gte(from.getTime()).lte(to.getTime()));
            sourceBuilder.query(boolQueryBuilder);
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, kd.bos.government.Constant.TOPOLOGY_PRE));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest);
            RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {

                Aggregations aggregations = searchResponse.getAggregations();

                if (aggregations != null) {
                    Terms agg_srcService = aggregations.get(AGG_SRC_SERVICE);
                    for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                        Terms agg_descService = bucket.getAggregations().get(AGG_DESC_SERVICE);

                        List<Map<String, Object>> childrens = new ArrayList<Map<String, Object>>(32);
                        for (Terms.Bucket bucket1 : agg_descService.getBuckets()) {
                            ParsedTopHits topHits = bucket1.getAggregations().get("doc_Source");
                            SearchHit[] hits = topHits.getHits().getHits();

                            Map<String, Object> childNode = new HashMap<String, Object>(8);
                            String keyAsString = bucket1.getKeyAsString();
                            // The bucket exists only because it has documents, so the top-hits
                            // list holds at least one hit.
                            Map<String, Object> sourceAsMap = hits[0].getSourceAsMap();
                            String protocol = (String)sourceAsMap.get("protocol");

                            String destComponent = (String)sourceAsMap.get("destComponent");
                            // The component type is prefixed only when the key does not already
                            // contain the protocol text. Example: key "orders", protocol "jdbc",
                            // destComponent "DB" becomes "DB:orders". A key already containing
                            // "jdbc" is kept as is.
                            if (keyAsString.indexOf(protocol) < 0) {
                                keyAsString = destComponent + ":" + keyAsString;
                            }
                            if ("MService".equals(destComponent)) {   // 微服务子链不显示
                                continue;
                            }
                            childNode.put("name", keyAsString);
                            childNode.put("type", destComponent);
                            ParsedAvg avg_time = bucket1.getAggregations().get("avg_time");
                            childNode.put("cost", (Double)avg_time.getValue());
                            childrens.add(childNode);
                        }
                        // Children from every source bucket are merged into one flat list.
                        ret.addAll(childrens);
                    }
                }
            }

        } catch (IOException e) {
            return Collections.emptyList();
        }
        return ret;
    }

    /**
     * 服务实例调用
     *
     * @param from
     * @param to
     * @param instance
     * @return
     */
    @Override
    public List<Map<String, Object>> queryServiceInstTopology(Date from, Date to, String instance) {
        List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(10);
        try {
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            SearchRequest searchRequest = new SearchRequest();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.termQuery("srcService.keyword", instance));
            boolQueryBuilder.must(QueryBuilders.rangeQuery(TIMESTAMP).gte(from.getTime()).lte(to.getTime()));
            TermsAggregationBuilder componentBuilder =
                    AggregationBuilders.terms("agg_ssi").field("srcServiceInstanceId.keyword").size(100);
            TermsAggregationBuilder descService =
                    AggregationBuilders.terms("agg_dsi").field("descServiceInstanceId.keyword")
                            .size(100);
            descService.subAggregation(AggregationBuilders.avg("avg_time").field(DURATION_MICROS));
            componentBuilder.subAggregation(descService);
            sourceBuilder.aggregation(componentBuilder);
            sourceBuilder.query(boolQueryBuilder);
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, kd.bos.government.Constant.TOPOLOGY_SERVICE_PRE));

            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

            SearchResponse searchResponse = esClient.search(searchRequest);
            RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {
                Aggregations aggregations = searchResponse.getAggregations();

                if (aggregations != null) {
                    Terms agg_srcService = aggregations.get("agg_ssi");
                    for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                        Terms agg_descService = bucket.getAggregations().get("agg_dsi");
                        String srcServiceInstanceId = bucket.getKeyAsString();
                        for (Terms.Bucket bucket1 : agg_descService.getBuckets()) {
                            Map<String, Object> childNode = new HashMap<String, Object>(4);
                            childNode.put("srcServiceInstanceId", srcServiceInstanceId);
                            childNode.put("descServiceInstanceId", bucket1.getKeyAsString());
                            ParsedAvg avg_time = bucket1.getAggregations().get("avg_time");
                            Double aDouble = avg_time.getValue();
                            Double value = aDouble / 1000;
                            // intValue truncates toward zero, so any average under 1000
                            // microseconds reports a cost of 0.
                            childNode.put("cost", value.intValue());
                            childNode.put("count", bucket1.getDocCount());
                            retList.add(childNode);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // On an IOException the list is returned as built so far. Since the failure comes from
            // the search call, the list is still empty at that point.
            return retList;
        }
        return retList;
    }

    /**
     * Lists all index names and deletes those whose date suffix is older than the retention of
     * their family. The system property apm.gov.storage.days replaces the days argument whenever
     * it is set and parses; unset or a non-number leaves the argument. Each family is recognised
     * by the first prefix its name contains, in the order of the branches below. Deletion then
     * runs in batches of 30.
     */
    @Override
    public void clearHistoryData(int days) {
        try {

            try {
                days = Integer.parseInt(System.getProperty("apm.gov.storage.days", String.valueOf(days)));
            } catch (NumberFormatException ignored) {

            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            List<String> deleteIndices = new ArrayList<String>(32);
            Calendar instance = Calendar.getInstance();
            // Cutoff is the current time minus the retention, not midnight. With days = 1,
            // yesterday's index parses to yesterday 00:00, which is earlier than this time
            // yesterday, so only today's index survives.
            instance.add(Calendar.DAY_OF_MONTH, -days);
            Date before = instance.getTime();
            // A get-alias request with no names returns a map keyed by index name. Its keys are
            // used here as the list of existing indices.
            GetAliasesResponse alias = esClient.indices().getAlias(new GetAliasesRequest(), RequestOptions.DEFAULT);
            Map<String, Set<AliasMetaData>> aliases = alias.getAliases();
            Iterator<Map.Entry<String, Set<AliasMetaData>>> items = aliases.entrySet().iterator();
            // The trace index prefix can be overridden by a system property, and traceList reads
            // the same property.
            String traceIndex = System.getProperty("trace.sword.es.index", kd.bos.government.Constant.SWORD_SPAN_DATA);
            while (items.hasNext()) {
                Map.Entry<String, Set<AliasMetaData>> next = items.next();
                String indexName = next.getKey();
                // Branches are tested in order, and the first prefix contained in the name decides
                // the retention. A name containing two known prefixes is handled by the earlier
                // branch.
                if (indexName.contains(kd.bos.government.Constant.TOPOLOGY_SERVICE_PRE)) {  // 微服务调用
                    try {
                        // replace removes every occurrence of the prefix. DateFormat.parse(String)
                        // reads from the start and ignores trailing text, so "prefix" +
                        // "yyyy-MM-dd" + "-suffix" still parses. Any leading leftover text raises
                        // ParseException, and that index is kept.
                        String dateString = indexName.replace(kd.bos.government.Constant.TOPOLOGY_SERVICE_PRE, "");
                        Date parse = dateFormat.parse(dateString);
                        if (parse.before(before)) {
                            deleteIndices.add(indexName);
                        }
                    } catch (ParseException e) {
                        errorLog("serviceinstancerelation", e);
                    }
                } else if (indexName.contains(kd.bos.government.Constant.TOPOLOGY_PRE)) { // 微服务实例内部调用
                    try {
                        String dateString = indexName.replace(kd.bos.government.Constant.TOPOLOGY_PRE, "");
                        Date parse = dateFormat.parse(dateString);
                        if (parse.before(before)) {
                            deleteIndices.add(indexName);
                        }
                    } catch (ParseException e) {
                        errorLog("servicerelation", e);
                    }
                } else if (indexName.contains(kd.bos.government.Constant.API_CALL_DATA)) {

                    try {
                        String dateString = indexName.replace(kd.bos.government.Constant.API_CALL_DATA, "");
                        Date parse = dateFormat.parse(dateString);
                        if (parse.before(before)) {
                            deleteIndices.add(indexName);
                        }
                    } catch (ParseException e) {
                        errorLog("apicalldata", e);
                    }

                } else if (indexName.contains(Constant.ARMOR_LINK_DATA)) {

                    try {
                        Calendar armorDataInstance = Calendar.getInstance();
                        // Armor link data keeps its own retention, default 7 days. A non-numeric
                        // property throws NumberFormatException, which only the outer handler
                        // catches, so the run ends there without deleting anything.
                        int armorDataDays = Integer.parseInt(System.getProperty("apm.gov.armor.storage.days", "7"));
                        armorDataInstance.add(Calendar.DAY_OF_MONTH, -armorDataDays);
                        Date armorDataBefore = armorDataInstance.getTime();
                        String dateString = indexName.replace(Constant.ARMOR_LINK_DATA, "");
                        Date parse = dateFormat.parse(dateString);
                        if (parse.before(armorDataBefore)) {
                            deleteIndices.add(indexName);
                        }
                    } catch (ParseException e) {
                        errorLog("armorlinkdata", e);
                    }

                } else if (indexName.contains(traceIndex)) {  // 调用链
                    try {
                        String dateString = indexName.replace(traceIndex, "");
                        Date parse = dateFormat.parse(dateString);
                        if (parse.before(before)) {
                            deleteIndices.add(indexName);
                        }
                    } catch (ParseException e) {
                        errorLog("trace", e);
                    }
                } else if (indexName.contains(kd.bos.government.Constant.METRIC_INDEX_PRE)) {
                    try {
                        String dateString = indexName.replace(kd.bos.government.Constant.METRIC_INDEX_PRE, "");
                        Date parse = dateFormat.parse(dateString);
                        if (parse.before(before)) {
                            deleteIndices.add(indexName);
                        }
                    } catch (ParseException e) {
                        errorLog("metrics", e);
                    }
                } else if (indexName.contains(kd.bos.government.Constant.EVENT_DATA_INDEX_PRE)) {
                    // Event data has a 15-day default retention, computed again for each matching
                    // index.
                    Calendar eventDataInstance = Calendar.getInstance();
                    int eventDataDays = Integer.parseInt(System.getProperty("apm.gov.eventdata.storage.days", "15"));
                    eventDataInstance.add(Calendar.DAY_OF_MONTH, -eventDataDays);
                    Date eventDataBefore = eventDataInstance.getTime();
                    try {
                        String dateString = indexName.replace(kd.bos.government.Constant.EVENT_DATA_INDEX_PRE, "");
                        Date parse = dateFormat.parse(dateString);
                        if (parse.before(eventDataBefore)) {
                            deleteIndices.add(indexName);
                        }
                    } catch (ParseException e) {
                        errorLog("event_data", e);
                    }
                } else if (indexName.contains(Constant.MULTI_TENANT_INDEX_PRE)) {
                    try {
                        String dateString = indexName.replace(Constant.MULTI_TENANT_INDEX_PRE, "");
                        Date parse = dateFormat.parse(dateString);
                        if (parse.before(before)) {
                            deleteIndices.add(indexName);
                        }
                    } catch (ParseException e) {
                        errorLog("multitenant", e);
                    }
                } else {
                    try {
                        // Names matching no fixed prefix are checked against the extension
                        // prefixes registered with ESReporter. If several of them match, each is
                        // tried in turn.
                        Set<String> extendIndexPreSet = ESReporter.getExtendIndexPreSet();
                        for (String extendIndexPre : extendIndexPreSet) {
                            if (indexName.contains(extendIndexPre)) {
                                // Indices whose name contains "nodehealth" or "assistdiagnose" use
                                // a separate retention, default 7 days. The others use the general
                                // cutoff.
                                if(indexName.contains("nodehealth") || indexName.contains("assistdiagnose")){
                                    Calendar metricDataInstance = Calendar.getInstance();
                                    int healthDataDays =
                                            Integer.parseInt(System.getProperty("apm.gov.nodehealth.storage.days", "7"));
                                    metricDataInstance.add(Calendar.DAY_OF_MONTH, -healthDataDays);
                                    Date healthDataBefore = metricDataInstance.getTime();
                                    try {
                                        String dateString = indexName.replace(extendIndexPre, "");
                                        Date parse = dateFormat.parse(dateString);
                                        if (parse.before(healthDataBefore)) {
                                            deleteIndices.add(indexName);
                                        }
                                    } catch (ParseException e) {
                                        errorLog("nodehealth", e);
                                    }
                                } else {
                                    // A ParseException here skips the inner handler and reaches
                                    // the catch after the loop. The remaining extension prefixes
                                    // are then not tried for this index.
                                    String dateString = indexName.replace(extendIndexPre, "");
                                    Date parse = dateFormat.parse(dateString);
                                    if (parse.before(before)) {
                                        deleteIndices.add(indexName);
                                    }
                                }

                            }
                        }
                    } catch (ParseException e) {
                        errorLog("extendIndexPreSet", e);
                    }
                }
            }

            if (deleteIndices.size() > 0) {
                // Sends at most 30 names per delete request. With 65 names the batches are 30, 30
                // and 5. A failing request throws to the outer handler, so the batches after it
                // are not sent.
                for (int i = 0; i < deleteIndices.size(); i += 30) {
                    List<String> currentBatch =
                            deleteIndices.subList(i, Math.min(i + 30, deleteIndices.size()));
                    // Delete uses the same lenient index options, so an index that disappeared in
                    // the meantime does not fail its batch.
                    esClient.indices().delete(
                            new DeleteIndexRequest().indices(currentBatch.toArray(new String[0]))
                                    .indicesOptions(IndicesOptions.fromOptions(true, true, false, false)),
                            RequestOptions.DEFAULT);
                }
            }
        } catch (Exception e) {
            logger.error("remove index error", e);
        }
    }

    /**
     * The type names the index family whose date could not be parsed. The exception goes last so
     * the logger records its stack trace.
     */
    private void errorLog(String type, Exception e) {
        logger.error("remove {} index error", type, e);
    }

    /**
     * 接口地图聚合统计
     *
     * @param from
     * @param to
     * @param apiName
     * @param apiType
     * @return
     */
    @Override
    public Map<String, Map<String, Object>> apiCallStats(Date from, Date to, String apiName, String apiType) {
        Map<String, Map<String, Object>> ret = new HashMap<String, Map<String, Object>>(32);
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            TermsAggregationBuilder aggregationBuilder =
                    AggregationBuilders.terms("agg_signature").field(SIGNATURE_KEYWORD)
                            .size(Integer.getInteger("monitor.apicall.limit.es.count", AGG_QUERY_SIZE));
            aggregationBuilder.subAggregation(AggregationBuilders.sum("sum_time").field(DURATION_MICROS));
            aggregationBuilder.subAggregation(AggregationBuilders.topHits(APP_ID).size(1));
            sourceBuilder.aggregation(aggregationBuilder);
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.rangeQuery(COLLECTION_TIME).gte(from.getTime()).lte(to.getTime()));
            if (StringUtils.isNotEmpty(apiName)) {
                QueryBuilders.boolQuery();
                // A name containing "@@" is treated as a list of exact signatures: "a@@b" matches
                // "a" or "b". Any other name becomes a substring wildcard "*name*" on the keyword
                // field.
                if (apiName.contains("@@")) {
                    String[] appNames = apiName.split("@@");
                    boolQueryBuilder.must(QueryBuilders.termsQuery(SIGNATURE_KEYWORD, appNames));
                } else {
                    boolQueryBuilder.must(QueryBuilders.wildcardQuery(SIGNATURE_KEYWORD, "*" + apiName + "*"));
                }

            }
            if (StringUtils.isNotEmpty(apiType)) {
                // apiType must match type.keyword exactly.
                boolQueryBuilder.must(QueryBuilders.termQuery("type.keyword", apiType));
            }

            sourceBuilder.query(boolQueryBuilder);
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);

            // Indices come from the API call family for the days the range touches.
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, kd.bos.government.Constant.API_CALL_DATA));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest);
            RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {

                Aggregations aggregations = searchResponse.getAggregations(); // 获取聚合集合
                if (aggregations != null) {
                    Terms signature = aggregations.get("agg_signature");
                    for (Terms.Bucket bucket : signature.getBuckets()) {
                        // Each bucket has at least one document, so index 0 of the top hits
                        // exists. appId and type are read from that single document.
                        Map<String, Object> sourceAsMap =
                                ((ParsedTopHits)bucket.getAggregations().get(APP_ID))
                                        .getHits().getHits()[0].getSourceAsMap();
                        String appId = (String)sourceAsMap.get(APP_ID);
                        String type = (String)sourceAsMap.get("type");
                        Map<String, Object> statsMap = new HashMap<String, Object>(2);
                        long docCount = bucket.getDocCount(); // 每个signature计数
                        statsMap.put("count", docCount);
                        ParsedSum sum_time = bucket.getAggregations().get("sum_time");
                        // The sum is divided by 1000 before the average is taken. The result is
                        // milliseconds per call when durationMicros holds microseconds.
                        double sum = (sum_time.getValue()) / 1000;
                        double avg = sum / docCount;
                        statsMap.put("time", avg);
                        statsMap.put(APP_ID, appId);
                        statsMap.put("type", type);
                        // Keyed by signature, so each signature appears once.
                        ret.put(bucket.getKeyAsString(), statsMap);
                    }
                }
            }

        } catch (IOException e) {
            return Collections.emptyMap();
        }

        return ret;
    }

    /**
     * 接口调用详情
     *
     * @param from
     * @param to
     * @param apiName
     * @return
     */
    @Override
    public List<Map<String, Object>> apiCallDetail(Date from, Date to, String apiName) {
        List<Map<String, Object>> ret = null;
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();

            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.rangeQuery(COLLECTION_TIME).gte(from.getTime()).lte(to.getTime()));
            boolQueryBuilder.must(QueryBuilders.termQuery(SIGNATURE_KEYWORD, apiName));

            sourceBuilder.query(boolQueryBuilder);
            sourceBuilder
                    .size(Integer.getInteger("monitor.apicall.limit.es.count", AGG_QUERY_SIZE)); // 最近两千条数据
            sourceBuilder.sort(COLLECTION_TIME, SortOrder.DESC); // 展示最近时间的数据
            searchRequest.source(sourceBuilder);

            searchRequest.indices(ElasticsearchClient.getIndices(from, to, kd.bos.government.Constant.API_CALL_DATA));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest);
            RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {
                SearchHit[] searchHits = searchResponse.getHits().getHits();
                // The initial capacity comes from the total hit count, which can exceed the number
                // of hits actually returned.
                ret = new ArrayList<Map<String, Object>>((int)searchResponse.getHits().totalHits);
                for (SearchHit searchHit : searchHits) {
                    ret.add(searchHit.getSourceAsMap());
                }
            }
        } catch (IOException e) {
            return Collections.emptyList();
        }

        return ret;

    }

    /**
     * 事件秒数数据查询
     *
     * @param from
     * @param to
     * @param params
     * @return
     */
    @Override
    public List<Map<String, Object>> eventData(Date from, Date to, Map<String, String> params) {
        List<Map<String, Object>> eventDataList = null;
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.rangeQuery(TIMESTAMP).gte(from.getTime()).lte(to.getTime()));
            // 一级事件类型
            String firstEventType = params.get("firstEventType");
            if (StringUtils.isNotEmpty(firstEventType)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("firstEventType" + ".keyword", firstEventType));
            }
            // 二级事件类型
            String secondEventType = params.get("secondEventType");
            if (StringUtils.isNotEmpty(secondEventType)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("secondEventType" + ".keyword", secondEventType));
            }
            // 场景名称
            String sceneName = params.get("sceneName");
            if (StringUtils.isNotEmpty(sceneName)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("sceneName" + ".keyword", sceneName));
            }
            // 集群部署
            String clusterName = params.get("clusterName");
            if (StringUtils.isNotEmpty(clusterName)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("clusterName" + ".keyword", clusterName));
            }
            // 部署应用
            String appName = params.get("appName");
            if (StringUtils.isNotEmpty(appName)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("appName" + ".keyword", appName));
            }
            // 应用ID
            String appId = params.get("appId");
            if (StringUtils.isNotEmpty(appId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("appId" + ".keyword", appId));
            }
            // 表单Id
            String formId = params.get("formId");
            if (StringUtils.isNotEmpty(formId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("formId" + ".keyword", formId));
            }
            // 操作标识
            String opKey = params.get("opKey");
            if (StringUtils.isNotEmpty(opKey)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("opKey" + ".keyword", opKey));
            }
            // 实例Id
            String instanceId = params.get("instanceId");
            if (StringUtils.isNotEmpty(instanceId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("instanceId" + ".keyword", instanceId));
            }
            // ip
            String ip = params.get("ip");
            if (StringUtils.isNotEmpty(ip)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("ip" + ".keyword", ip));
            }
            // 调用链Id
            String traceId = params.get("traceId");
            if (StringUtils.isNotEmpty(traceId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("traceId" + ".keyword", traceId));
            }
            // 租户Id
            String tenantId = params.get("tenantId");
            if (StringUtils.isNotEmpty(tenantId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("tenantId" + ".keyword", tenantId));
            }
            // 账号Id
            String accountId = params.get("accountId");
            if (StringUtils.isNotEmpty(accountId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("accountId" + ".keyword", accountId));
            }
            // 用户id
            String userId = params.get("userId");
            if (StringUtils.isNotEmpty(userId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("userId" + ".keyword", userId));
            }
            // 用户名称
            String userName = params.get("userName");
            if (StringUtils.isNotEmpty(userName)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("userName" + ".keyword", userName));
            }
            // 关键字
            String keyword = params.get("keyword");
            if (StringUtils.isNotEmpty(keyword)) {
                // The keyword must appear as a substring of message or message2. The inner bool
                // holds only should clauses and sits under must, so at least one of the two has to
                // match.
                BoolQueryBuilder keywordQuery = QueryBuilders.boolQuery();
                keywordQuery.should(QueryBuilders.wildcardQuery("message.keyword", "*" + keyword + "*"));
                keywordQuery.should(QueryBuilders.wildcardQuery("message2.keyword", "*" + keyword + "*"));
                boolQueryBuilder.must(keywordQuery);
            }

            sourceBuilder.query(boolQueryBuilder);
            // Without a "size" entry zero hits are requested and the list comes back empty. A
            // non-numeric size throws NumberFormatException, which is not caught here.
            int size = 0;
            if(params.containsKey("size")) {
               size =  Integer.parseInt(params.get("size"));
            }
            sourceBuilder.size(size);
            sourceBuilder.sort(TIMESTAMP, SortOrder.DESC);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, Constant.EVENT_DATA_INDEX_PRE));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest);
            RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {
                SearchHit[] searchHits = searchResponse.getHits().getHits();
                // A status other than 200 leaves eventDataList null, and null is what the method
                // returns.
                eventDataList = new ArrayList<Map<String, Object>>((int)searchResponse.getHits().totalHits);
                for (SearchHit searchHit : searchHits) {
                    eventDataList.add(searchHit.getSourceAsMap());
                }
            }
        } catch (IOException e) {
            return Collections.emptyList();
        }
        return eventDataList;

    }

    /**
     * Summarises rate-limit link data per resource over the window from startDate to endDate.
     * Response time is averaged per document. blockQps, passQps and threadNum are sums divided by
     * the window length in seconds, and totalQps is the raw sum. Example: a 60-second window whose
     * documents sum passQps to 600 reports passQps 10.
     */
    @Override
    public Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> map) {
        Map<String, Map<String, Object>> ret = new HashMap<String, Map<String, Object>>(32);
        try {
            Date startDate = (Date)map.get("startDate");
            Date endDate = (Date)map.get("endDate");

            // The window length in whole seconds is the divisor for the per-second rates below.
            long seconds = (endDate.getTime() - startDate.getTime()) / 1000;

            long minutes = seconds / 60;
            minutes = minutes > 0 ? minutes : 1;

            String tenantId = (String)map.get("tenantId");
            String appName = (String)map.get("appName");

            String instanceId = (String)map.get("instanceId");
            String resource = (String)map.get("resource");
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            TermsAggregationBuilder aggregationBuilder = AggregationBuilders.terms("agg_resource").field("resource.keyword")
                    .size(Integer.getInteger("monitor.armorlink.limit.es.count", 20000));
            aggregationBuilder.subAggregation(AggregationBuilders.sum("sum_averageRt").field("averageRt"));
            aggregationBuilder.subAggregation(AggregationBuilders.max("max_averageRt").field("averageRt"));
            aggregationBuilder.subAggregation(AggregationBuilders.sum("sum_blockQps").field("blockQps"));
            aggregationBuilder.subAggregation(AggregationBuilders.max("max_blockQps").field("blockQps"));
            aggregationBuilder.subAggregation(AggregationBuilders.sum("sum_exceptionQps").field("exceptionQps"));
            aggregationBuilder.subAggregation(AggregationBuilders.max("max_exceptionQps").field("exceptionQps"));
            aggregationBuilder.subAggregation(AggregationBuilders.sum("sum_passQps").field("passQps"));
            aggregationBuilder.subAggregation(AggregationBuilders.max("max_passQps").field("passQps"));
            aggregationBuilder.subAggregation(AggregationBuilders.sum("sum_totalQps").field("totalQps"));
            aggregationBuilder.subAggregation(AggregationBuilders.sum("sum_threadNum").field("threadNum"));
            aggregationBuilder.subAggregation(AggregationBuilders.max("max_threadNum").field("threadNum"));

            sourceBuilder.aggregation(aggregationBuilder);

            // Adds a one-second date histogram summing successQps. Servers at version 6 or below
            // get interval(1000) milliseconds. Newer ones get fixedInterval("1s") through the V8
            // builder.
            if (version <= 6) {
                DateHistogramAggregationBuilder dateHistogramAgg = AggregationBuilders.dateHistogram("by_second").field("timestamp")
                        .interval(1000)
                        .subAggregation(AggregationBuilders.sum("total_success_sum").field("successQps"));
                sourceBuilder.aggregation(dateHistogramAgg);
            } else {
                DateHistogramAggregationBuilderV8 dateHistogramAgg = new DateHistogramAggregationBuilderV8("by_second")
                        .fixedInterval("1s");
                dateHistogramAgg.field("timestamp")
                        .subAggregation(AggregationBuilders.sum("total_success_sum").field("successQps"));
                sourceBuilder.aggregation(dateHistogramAgg);
            }


            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.rangeQuery("timestamp").gte(startDate.getTime()).lte(endDate.getTime()));
            // appName is always added as an exact match. The other filters apply only when given,
            // and resource is matched as a substring.
            boolQueryBuilder.must(QueryBuilders.termQuery("appName" + ".keyword", appName));

            if (StringUtils.isNotEmpty(tenantId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("tenantId" + ".keyword", tenantId));
            }
            if (StringUtils.isNotEmpty(instanceId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("instanceId" + ".keyword", instanceId));
            }
            if (StringUtils.isNotEmpty(resource)) {
                boolQueryBuilder.must(QueryBuilders.wildcardQuery("resource.keyword", "*" + resource + "*"));
            }

            sourceBuilder.query(boolQueryBuilder);
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);

            searchRequest.indices(ElasticsearchClient.getIndices(startDate, endDate, kd.bos.government.Constant.ARMOR_LINK_DATA));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest);
            RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {

                Aggregations aggregations = searchResponse.getAggregations(); // 获取聚合集合
                if (aggregations != null) {
                    Terms signature = aggregations.get("agg_resource");
                    for (Terms.Bucket bucket : signature.getBuckets()) {
                        Map<String, Object> statsMap = new HashMap<String, Object>(12);
                        long docCount = bucket.getDocCount(); // 每个resource计数
                        // The count is forced to at least 1 before it is used as the divisor for
                        // averageRt.
                        docCount = docCount > 0 ? docCount : 1;
                        statsMap.put("count", docCount);
                        ParsedSum sum_averageRt = bucket.getAggregations().get("sum_averageRt");
                        ParsedMax maxAverageRt = bucket.getAggregations().get("max_averageRt");
                        Double averageRt = sum_averageRt.getValue() / docCount;

                        ParsedSum sum_blockQps = bucket.getAggregations().get("sum_blockQps");
                        ParsedMax maxBlockQps = bucket.getAggregations().get("max_blockQps");
                        Double blockQps = sum_blockQps.getValue() / seconds;

                        ParsedSum totalQps = bucket.getAggregations().get("sum_totalQps");
                        ParsedSum sum_passQps = bucket.getAggregations().get("sum_passQps");
                        ParsedMax maxPassQps = bucket.getAggregations().get("max_passQps");
                        Double passQps = sum_passQps.getValue() / seconds;
                        ParsedSum sum_threadNum = bucket.getAggregations().get("sum_threadNum");
                        ParsedMax maxThreadNum = bucket.getAggregations().get("max_threadNum");
                        Double threadNum = sum_threadNum.getValue() / seconds;
                        // longValue truncates toward zero, so an average of 12.9 is reported as
                        // 12.
                        statsMap.put("averageRt", averageRt.longValue());
                        statsMap.put("maxAverageRt", new Double(maxAverageRt.getValue()).longValue());
                        statsMap.put("blockQps", blockQps.longValue());
                        statsMap.put("maxBlockQps", new Double(maxBlockQps.getValue()).longValue());
                        statsMap.put("passQps", passQps.longValue());
                        statsMap.put("maxPassQps", new Double(maxPassQps.getValue()).longValue());
                        statsMap.put("totalQps", new Double(totalQps.getValue()).longValue());
                        // A rounded-down thread count never turns into 0 unless the sum is 0. For
                        // example, 0 gives 0, 0.4 gives 1, and 3.7 gives 3.
                        statsMap.put("threadNum", threadNum.doubleValue() == 0 ? 0 :
                                (threadNum.doubleValue() < 1 ? 1 : threadNum.intValue()));
                        statsMap.put("maxThreadNum", new Double(maxThreadNum.getValue()).intValue());
                        ret.put(bucket.getKeyAsString(), statsMap);
                    }
                }
            }

        } catch (IOException e) {
            return Collections.emptyMap();
        }

        return ret;
    }

    /**
     * 全链路链列表
     *
     * @param from
     * @param to
     * @param params
     * @return
     */
    @Override
    public Map<String, Object> traceList(Date from, Date to, Map<String, String> params) {
        try {
            Map<String, Object> retMap = new HashMap<String, Object>(8);
            List<Map<String, Object>> treeList = new ArrayList<Map<String, Object>>(32);
            String indexPre = System.getProperty("trace.sword.es.index", kd.bos.government.Constant.SWORD_SPAN_DATA);
            String[] indices = ElasticsearchClient.getIndices(from, to, indexPre);
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
            String serviceName = params.get("serviceName");

            if (StringUtils.isNotEmpty(serviceName)) {
                boolQuery.filter(QueryBuilders.termQuery("serviceName.keyword", serviceName));
            }

            String traceId = params.get("traceId");
            if (StringUtils.isNotEmpty(traceId)) {
                boolQuery.filter(QueryBuilders.termQuery("traceId.keyword", traceId));
            }

            String userName = params.get("userName");
            if (StringUtils.isNotEmpty(userName)) {
                boolQuery.filter(QueryBuilders.termQuery("tags.userName.keyword", userName));
            }

            String instanceId = params.get("instanceId");
            if (StringUtils.isNotEmpty(instanceId)) {
                boolQuery.filter(QueryBuilders.termQuery("instanceId.keyword", instanceId));
            }
            String appId = params.get("appId");
            if (StringUtils.isNotEmpty(appId)) {
                boolQuery.filter(QueryBuilders.termQuery("tags.appId.keyword", appId));
            }
            // The range uses the string values from params against timestamp_millis, so their
            // format must be one the field accepts.
            boolQuery.filter(QueryBuilders.rangeQuery("timestamp_millis").gte(params.get("from")).lte(params.get("to")));

            Object duration = params.get(DURATION);
            if (duration != null) {
                Long aLong = Long.valueOf(duration.toString());
                // The duration parameter is multiplied by 1000 before comparison: "5" keeps spans
                // with duration of 5000 or more.
                boolQuery.filter(QueryBuilders.rangeQuery(DURATION).gte(aLong * 1000));
            }

            // Only root spans remain. Child spans are fetched per trace further down.
            boolQuery.mustNot(QueryBuilders.existsQuery("parentId"));

            int traceSortType = 0;
            if(params.containsKey("traceSortType")) {
               traceSortType =  Integer.parseInt(params.get("traceSortType"));
            }

            int traceRequestCount = 1000;
            if(params.containsKey("traceRequestCount")) {
                traceRequestCount =  Integer.parseInt(params.get("traceRequestCount"));
            }
            // Sort choices: 1 is newest first, 2 oldest first, 3 longest first, 4 shortest first.
            // Any other value falls back to newest first. traceRequestCount, default 1000, caps
            // the hits.
            switch (traceSortType) {
                case 1:
                    sourceBuilder.query(boolQuery).size(traceRequestCount).sort("timestamp_millis", SortOrder.DESC);
                    break;
                case 2:
                    sourceBuilder.query(boolQuery).size(traceRequestCount).sort("timestamp_millis", SortOrder.ASC);
                    break;
                case 3:
                    sourceBuilder.query(boolQuery).size(traceRequestCount).sort(DURATION, SortOrder.DESC);
                    break;
                case 4:
                    sourceBuilder.query(boolQuery).size(traceRequestCount).sort(DURATION, SortOrder.ASC);
                    break;
                default:
                    sourceBuilder.query(boolQuery).size(traceRequestCount).sort("timestamp_millis", SortOrder.DESC);
                    break;
            }

            IndicesOptions indicesOptions = IndicesOptions.fromOptions(true, true, false, false);
            searchRequest.indices(indices);
            // The version is read from the static config here instead of the version field.
            // Servers at version 6 or below also get the "type" and "doc" mapping types.
            if (ElasticSearchUtil.getVersion(elasticsearchConfig) <= 6) {
                searchRequest.types("type", "doc");
            }
            searchRequest.source(sourceBuilder).indicesOptions(indicesOptions);
            SearchHit[] hits = esClient.search(searchRequest).getHits().getHits();
            JSONArray array = new JSONArray();

            boolean onlyOne = false;

            // The APPID and apiName filters are applied in memory after the search. The list can
            // therefore hold fewer entries than traceRequestCount.
            String appIdFilter = params.get("APPID");
            String apiNameFilter = params.get("apiName");


            for (SearchHit hit : hits) {
                Map<String, Object> source = hit.getSourceAsMap();
                String traceIdStr = source.get("traceId").toString();
                Map<String, Object> treeNode = new HashMap<String, Object>(8);
                Map<String, Object> tags = new HashMap<String, Object>(10);
                tags = (Map<String, Object>)source.get("tags");
                if (!tags.isEmpty()) {
                    // The app and API come from the first available source: appId with
                    // APICall.signature, then APICall.appId with APICall.signature, then the span
                    // name with appId defaulting to "web".
                    if (tags.containsKey(APP_ID) && tags.containsKey("APICall.signature")) {
                        String appId1 = tags.get(APP_ID).toString();
                        treeNode.put(APP_ID, appId1);
                        String api = tags.get("APICall.signature").toString();
                        treeNode.put("api", api);
                    } else if (tags.containsKey("APICall.appId") && tags.containsKey("APICall.signature")) {
                        String appId1 = tags.get("APICall.appId").toString();
                        treeNode.put(APP_ID, appId1);
                        String api = tags.get("APICall.signature").toString();
                        treeNode.put("api", api);
                    } else {
                        String appId1 = tags.containsKey(APP_ID) ? tags.get(APP_ID).toString() : "web";
                        treeNode.put(APP_ID, appId1);
                        String api = source.get("name").toString();
                        if (api.contains("//")) {
                            String[] splitTemp = api.split("//");
                            String[] apiTemp = splitTemp[1].split("/");
                            if (apiTemp.length > 1) {
                                StringBuilder api1 = new StringBuilder();
                                for (int i = 1; i < apiTemp.length; i++) {
                                    api1.append("/").append(apiTemp[i]);
                                }
                                api = api1.toString();
                            }
                        }

                        treeNode.put("api", api);
                    }
                }
                int durationT = (int)source.get(DURATION);
                String name = "";
                // Integer division for the label: 2500 gives "[2ms]", and values up to 1000 stay
                // in μs, so 800 gives "[800μs]".
                if (durationT > 1000) {
                    name = '[' + String.valueOf(durationT / 1000) + "ms]";
                } else {
                    name = '[' + String.valueOf(durationT) + "μs]";
                }
                double duration1 = durationT / 1000.0;
                // Rounds milliseconds to two decimals: 2567 gives 2.567, then 256.7 rounds to 257,
                // and the result is 2.57.
                duration1 = Math.round(duration1 * 100) / 100.0;
                treeNode.put(ID, source.get(ID));
                treeNode.put("label", source.get("serviceName") + name);
                treeNode.put("value", traceIdStr);
                treeNode.put("serviceName", source.get("name"));
                treeNode.put(DURATION, duration1);
                treeNode.put(TIMESTAMP, source.get("timestamp_millis"));
                if (StringUtils.isNotEmpty(appIdFilter)) {
                    String appIdFilter1 = (String)treeNode.get(APP_ID);
                    // Both filters are case-insensitive substring checks against the appId and api
                    // computed above.
                    if (!appIdFilter1.toLowerCase().contains(appIdFilter.toLowerCase())) {
                        continue;
                    }
                }
                if (StringUtils.isNotEmpty(apiNameFilter)) { // 搜索API过滤
                    String apiNameFilter1 = (String)treeNode.get("api");
                    if (!apiNameFilter1.toLowerCase().contains(apiNameFilter.toLowerCase())) {
                        continue;
                    }
                }

                treeList.add(treeNode);
                // Only the first root that survives the filters gets its full span tree fetched
                // and laid out. Every later match appears only in treeList.
                if (!onlyOne) { // 调用链内部只取第一条Trace的信息
                    SearchRequest request2 = new SearchRequest();
                    SearchSourceBuilder builder2 = new SearchSourceBuilder();
                    BoolQueryBuilder filter = QueryBuilders.boolQuery()
                            .filter(QueryBuilders.termQuery("traceId" + ".keyword", traceIdStr));
                    String maskServiceName = params.get("maskServiceName");
                    String minDuration = params.get("minDuration");
                    float filterSpan = 0.0F; // 可过滤耗时
                    if (StringUtils.isNotEmpty(minDuration)) {
                        // minDuration is given in milliseconds and multiplied by 1000 to compare
                        // with span durations. "0.5" becomes 500.
                        filterSpan = Float.parseFloat(minDuration) * 1000F;
                    }
                    if (StringUtils.isNotEmpty(maskServiceName)) {
                        String[] split = maskServiceName.trim().split("\\s*,\\s*");
                        // Services in the comma-separated maskServiceName, each trimmed, are excluded
                        // with a terms query on the serviceName.keyword subfield, so names match exactly.
                        filter.mustNot(QueryBuilders.termsQuery("serviceName.keyword",split));
                    }

                    // Collapsing on id.keyword keeps one document per span id. The spans come
                    // sorted by start time, up to 2000.
                    builder2.query(filter).size(2000).sort("timestamp_millis", SortOrder.ASC)
                            .collapse(new CollapseBuilder("id" + ".keyword"));
                    request2.source(builder2).indices(indices);
                    if (ElasticSearchUtil.getVersion(elasticsearchConfig) <= 6) {
                        request2.types("type", "doc");
                    }
                    request2.indicesOptions(indicesOptions);
                    SearchHit[] searchHits = esClient.search(request2).getHits().getHits();
                    String optimize = System.getProperty("monitor.trace.query.optimize","true");
                    // With monitor.trace.query.optimize unset or "true", optimizeTree is used and
                    // its per-service counts go to "statMap". Otherwise getTreeNode is used and
                    // the raw hits go to "list".
                    if(Boolean.parseBoolean(optimize)) {
                        JSONObject optimizeTree = optimizeTree(searchHits,filterSpan);
                        array.add(optimizeTree.getJSONObject("invokeTree"));
                        retMap.put("statMap",optimizeTree.get("stat"));
                    } else {
                        JSONObject node = getTreeNode(searchHits,filterSpan);
                        array.add(node);
                        retMap.put("list", searchHits);
                    }
                    onlyOne = true;
                }
            }
            retMap.put("tree", array);
            retMap.put("treeList", treeList);
            return retMap;
        } catch (Exception | Error exception) {
            logger.error("traceList error", exception);
            return Collections.EMPTY_MAP;
        }

    }

    /**
     * Builds the span tree in a single pass. The root is the span without parentId. Every other
     * span longer than minDuration is filed under its parentId, and children lists are then
     * attached by id. The result holds the tree under "invokeTree" and, under "stat", a count of
     * spans per serviceName. The count includes spans dropped by the duration filter.
     */
    private JSONObject optimizeTree(SearchHit[] searchHits,float minDuration) {
        JSONObject ret = new JSONObject();
        List<JSONObject> nodes = new ArrayList<>(searchHits.length);
        JSONObject rootNode = null;
        Map<String,List<JSONObject>> treeMap = new HashMap<>(16);
        Map<String,Integer> statMap = new HashMap<>(16);
        for (SearchHit searchHit : searchHits) {
            JSONObject node = JSONObject.parseObject(searchHit.getSourceAsString());
            // cookies and sessionId are removed from the tags of every span before it enters the
            // result.
            node.getJSONObject("tags").remove("cookies");
            node.getJSONObject("tags").remove("sessionId");
            String serviceName = node.getString("serviceName");
            String parentId = node.getString(PARENT_ID);
            if(parentId == null) {
                rootNode = node;
            } else {
                // A span at or below minDuration is left out together with its whole subtree,
                // because its children are only reachable through it.
                if(node.getIntValue(DURATION) > minDuration) {
                    nodes.add(node);
                    if (treeMap.containsKey(parentId)) {
                        treeMap.get(parentId).add(node);
                    } else {
                        List<JSONObject> childs = new ArrayList<>();
                        childs.add(node);
                        treeMap.put(parentId, childs);
                    }
                }
            }
            if(statMap.containsKey(serviceName)) {
                Integer integer = statMap.get(serviceName);
                statMap.put(serviceName,integer + 1);
            } else {
                statMap.put(serviceName,1);
            }
        }

        if(rootNode == null) {
            // With no parentless span, the first kept span becomes the root. If no span was kept,
            // remove(0) throws and traceList returns an empty map.
            rootNode = nodes.remove(0);
        }
        rootNode.put("startPercent",0F);
        rootNode.put("midPercent",100F);
        // Each kept node receives its children by a lookup on its own id. Nodes without children
        // get no "children" key.
        nodes.forEach(node -> {
            String id = node.getString(ID);
            List<JSONObject> child = treeMap.get(id);
            if(child != null) {
                node.put(CHILDREN,child);
            }

        });
        String traceId = rootNode.getString(ID);
        List<JSONObject> childs = treeMap.get(traceId);
        float totalDuration = rootNode.getFloatValue(DURATION);
        if(childs != null) {
            rootNode.put(CHILDREN,childs);
            // position starts at the root's own time, its duration minus its direct children's
            // durations. setPosition then advances it through the tree in depth-first order.
            position = totalDuration - sumChildDuration(childs);
            for (JSONObject obj : childs) {
                setPosition(rootNode, obj, totalDuration);
            }
        }
        ret.put("invokeTree",rootNode);
        ret.put("stat",statMap);
        return ret;
    }

    /**
     * Sets the percentages of treeNode, then adds its own time to position and recurses into its
     * children in list order. Example: root 100 with children A 60 (holding A1 20) and B 30.
     * position starts at 10, becomes 50 after A, 70 after A1, and 100 after B.
     */
    private void setPosition(JSONObject root,JSONObject treeNode,float totalDuration) {
        float nodeDuration = treeNode.getFloatValue(DURATION);
        computerNodePosition(root,treeNode,totalDuration);
        List<JSONObject> childes = treeNode.getObject(CHILDREN,List.class);
        if(childes != null) {
            position += nodeDuration - sumChildDuration(childes);
            childes.forEach(child -> {
                setPosition(root,child,totalDuration);
            });
        } else {
            position += nodeDuration;
        }
    }

    /**
     * Sums the duration of the direct children only. Returns 0 for an empty list.
     */
    private float sumChildDuration(List<JSONObject> childes) {
        int size = childes.size();
        float sum = 0F;
        for (int i = 0; i < size; i++) {
            JSONObject object = childes.get(i);
            sum += object.getFloatValue(DURATION);
        }
        return sum;
    }

    /**
     * 构造树形结构
     *
     * @param searchHits
     */
    private JSONObject getTreeNode(SearchHit[] searchHits, float minDuration) {
        JSONObject rootNode = null;
        for (SearchHit searchHit : searchHits) {
            JSONObject nodeSource = JSONObject.parseObject(searchHit.getSourceAsString());
            nodeSource.getJSONObject("tags").remove("cookies");
            nodeSource.getJSONObject("tags").remove("sessionId");
            if (StringUtils.isEmpty(nodeSource.getString(PARENT_ID))) {
                rootNode = nodeSource; // 根节点
                // The root spans the whole bar: it starts at 0 percent and ends at 100 percent.
                rootNode.put("startPercent", 0);
                rootNode.put("midPercent", 100);
                String id = nodeSource.getString(ID);

                JSONArray child = findChildes(searchHits, id,minDuration);
                nodeSource.put(CHILDREN, child);

                float duration = rootNode.getFloatValue(DURATION);

                position = duration - sumChildDuration(child);
                formatTree(rootNode, searchHits,duration,minDuration);
                // Only the first parentless hit is used as the root.
                break;
            }
        }
        if (rootNode == null && searchHits.length > 0) {
            rootNode = JSONObject.parseObject(searchHits[0].getSourceAsString());
            float duration = rootNode.getFloatValue(DURATION);
            String id = rootNode.getString(ID);
            JSONArray child = findChildes(searchHits, id,minDuration);
            rootNode.put(CHILDREN, child);
            position = duration - sumChildDuration(child);
            formatTree(rootNode, searchHits,duration,minDuration);
        }
        return rootNode;
    }

    /**
     * 计算子节点位置信息
     *
     * @param rootNode
     * @param rootDuration
     */
    private float computerNodePosition(JSONObject rootNode, JSONObject object, float rootDuration) {
        float childDuration = object.getFloatValue(DURATION);
        float midPercent = childDuration / rootDuration * 100;
        float start = position / rootDuration * 100;
        Long startTime = rootNode.getLongValue("timestamp_millis");
        Long nodeStartTime = object.getLongValue("timestamp_millis");
        // rootDuration / 1000 turns the root's duration into the millisecond unit of
        // timestamp_millis, so the two can be compared.
        float useTime = (nodeStartTime - startTime) / ((rootDuration / 1000)) * 100;
        object.put("startPercent", useTime);
        object.put("midPercent", midPercent + useTime);
        return childDuration;
    }

    /**
     * Same sum as the List overload, for the JSONArray that findChildes produces.
     */
    private float sumChildDuration(JSONArray childes) {
        int size = childes.size();
        float sum = 0F;
        for (int i = 0; i < size; i++) {
            JSONObject object = childes.getJSONObject(i);
            sum += object.getFloatValue(DURATION);
        }
        return sum;
    }

    /**
     * Re-parses every hit on each call and returns the spans whose parentId equals id and whose
     * duration is strictly greater than minDuration. The returned objects are new, separate from
     * any parsed earlier.
     */
    private JSONArray findChildes(SearchHit[] searchHits, String id,float minDuration) {
        JSONArray array = new JSONArray();
        for (SearchHit searchHit : searchHits) {
            JSONObject nodeSource = JSONObject.parseObject(searchHit.getSourceAsString());
            int duration = nodeSource.getIntValue(DURATION);
            if(duration > minDuration) {
                String parentId = nodeSource.getString(PARENT_ID);
                if (StringUtils.isNotEmpty(parentId) && parentId.equals(id)) {
                    array.add(nodeSource);
                }
            }
        }
        return array;
    }

    /**
     * Walks the children attached to rootNode. Each child is positioned, given the filtered
     * children found for it, and recursed into. position advances by each node's own time exactly
     * as in setPosition. Recursion depth equals the depth of the span tree.
     */
    private void formatTree(JSONObject rootNode, SearchHit[] searchHits,float rootDuration,float minDuration) {
        JSONArray children = rootNode.getJSONArray(CHILDREN);
        int size = children.size();
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = children.getJSONObject(i);

            computerNodePosition(rootNode, jsonObject, rootDuration);
            String id = jsonObject.getString(ID);
            JSONArray childes = findChildes(searchHits, id,minDuration);
            if (childes.size() > 0) {
                position += (jsonObject.getFloatValue(DURATION) - sumChildDuration(childes));
                jsonObject.put(CHILDREN, childes);
                formatTree(jsonObject, searchHits,rootDuration,minDuration);
            } else {
                position += jsonObject.getFloatValue(DURATION);
            }
        }

    }

    /**
     * Returns the instance list for the chosen range and, unless "init" is true, one chart series
     * per ip and metric. Times use the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z', where Z is a literal,
     * so the strings are parsed in the JVM's time zone. A missing end means now. Any failure
     * outside the per-ip loop is reported as "queryErrorMessage" along with whatever was already
     * filled.
     */
    @Override
    public JSONObject queryMetrics(Map<String, Object> params) {
        JSONObject ret = new JSONObject();
        try {
            int querySize = Integer.getInteger("monitor.query.metrics.size",5000);
            // The hit count comes from monitor.query.metrics.size, default 5000, and is capped at
            // 10000, the usual search result window.
            querySize = Math.min(querySize,10000);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            String start = params.get("start").toString();
            Date end;
            Object endStr = params.get("end");
            if (endStr != null && !StringUtils.isEmpty(endStr.toString())) {
                end = dateFormat.parse(endStr.toString());
            } else {
                end = new Date();
            }
            Date startDate = dateFormat.parse(start);
            String[] indices =
                    ElasticsearchClient.getIndices(startDate, end, kd.bos.government.Constant.METRIC_INDEX_PRE);
            // The instance list is always queried first, so an init call pays for that search
            // only.
            ret.put("instanceList", getAllInstance(indices));
            boolean init = (Boolean) params.get("init");

            if (init) {
                return ret;
            }
            List<String> metrics = (List<String>) params.get("metrics");
            Set<String> ips = new HashSet<String>(16);
            Set<String> sources = new HashSet<String>(16);
            for (String metric : metrics) {
                String[] strings = metric.split(METRIC_SPLIT_SYMBOL);
                ips.add(strings[0]);
                sources.add(strings[1]);
            }
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.sort("timestamp", SortOrder.DESC);
            sourceBuilder.size(querySize);
            searchRequest.source(sourceBuilder).indices(indices)
                    .indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            // One search per ip. The same request and builder are reused, and each iteration
            // replaces the post filter. A failure for one ip is ignored, and the other ips still
            // run.
            for (String ip : ips) {
                try {
                    BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
                    boolQuery.filter(QueryBuilders.termQuery("metrics_type.keyword", "gauge"));
                    // Both bounds get the same 28800000 ms offset, so the window keeps its length
                    // and moves as a whole.
                    boolQuery.filter(QueryBuilders.rangeQuery("timestamp").gte(startDate.getTime() + 28800000L)
                            .lte(end.getTime() + 28800000L));
                    boolQuery.filter(QueryBuilders.termsQuery("ip.keyword", ip));
                    sourceBuilder.postFilter(boolQuery);
                    SearchHit[] searchHits = esClient.search(searchRequest).getHits().getHits();
                    // Hits arrive newest first, because the search sorts descending to keep the
                    // latest querySize points. Reversing them turns the series into ascending time
                    // order for the chart.
                    ArrayUtils.reverse(searchHits);
                    JSONObject data = formatData(ip, sources, searchHits);
                    ret.putAll(data);
                } catch (Exception exception) {
                    logger.error("query metrics of " + ip + " error", exception);
                }
            }

        } catch (Exception exception) {
            ret.put("queryErrorMessage", exception.getMessage());
        }
        return ret;
    }

    /**
     * 多租户指标查询
     * @param params
     * @return
     */
    @Override
    public JSONArray queryTenantMetrics(Map<String, Object> params) {
        JSONArray array = new JSONArray();
        try {
            int querySize = Integer.getInteger("monitor.query.metrics.size",2000);
            querySize = Math.min(querySize,10000);
            Object dimension = params.get("dimension");
            String queryDimension = "resource";
            if(dimension != null) {
                queryDimension = String.valueOf(dimension);
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            String start = params.get("start").toString();
            Date end;
            Object endStr = params.get("end");
            if (endStr != null && !StringUtils.isEmpty(endStr.toString())) {
                end = dateFormat.parse(endStr.toString());
            } else {
                end = new Date();
            }
            Date startDate = dateFormat.parse(start);
            String[] indices = ElasticsearchClient.getIndices(startDate, end, Constant.MULTI_TENANT_INDEX_PRE);
            List<String> metrics = (List<String>) params.get("metrics");
            Set<String> ips = new HashSet<String>(16);
            Set<String> sources = new HashSet<String>(16);
            for (String metric : metrics) {
                String[] strings = metric.split(METRIC_SPLIT_SYMBOL);
                ips.add(strings[0]);
                sources.add(strings[1]);
            }
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.sort("timestamp", SortOrder.DESC);
            sourceBuilder.size(querySize);
            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
            boolQuery.filter(QueryBuilders.rangeQuery("timestamp").gte(startDate.getTime() + 28800000L)
                    .lte(end.getTime() + 28800000L));
            BoolQueryBuilder ipQuery = QueryBuilders.boolQuery();
            ips.forEach(ip -> {
                // A bool query containing only should clauses, placed under must, requires at
                // least one of them to match. This turns each set into an OR.
                ipQuery.should(QueryBuilders.matchQuery("ip",ip));
            });
            BoolQueryBuilder sourceQuery = QueryBuilders.boolQuery();
            if("resource".equals(queryDimension)) {
                sources.forEach(source -> {
                    sourceQuery.should(QueryBuilders.matchQuery("resourceName",source));
                });
            } else {
                sources.forEach(source -> {
                    sourceQuery.should(QueryBuilders.matchQuery("accountId",source));
                });
            }
            boolQuery.must(ipQuery);
            boolQuery.must(sourceQuery);
            sourceBuilder.postFilter(boolQuery);
            searchRequest.source(sourceBuilder).indices(indices)
                    .indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            SearchHit[] searchHits = esClient.search(searchRequest).getHits().getHits();
            for (SearchHit searchHit : searchHits) {
                JSONObject source = JSONObject.parseObject(searchHit.getSourceAsString());
                array.add(source);
            }
        } catch (Exception exception) {
            logger.error(exception);
        }
        return array;
    }

    /**
     * Groups hits into one object per "ip-metric" key. Hits are appended in their given order, so
     * each value array and the "xAxis" array in an object stay aligned by position.
     */
    private JSONObject formatData(String ip, Set<String> metrics, SearchHit[] searchHits) {
        JSONObject ret = new JSONObject();
        for (SearchHit searchHit : searchHits) {
            JSONObject source = JSONObject.parseObject(searchHit.getSourceAsString());
            for (String metric : metrics) {
                String key = ip + METRIC_SPLIT_SYMBOL + metric;
                if (ret.containsKey(key)) {
                    series(source, metric, ret.getJSONObject(key));
                } else {
                    JSONObject data = new JSONObject();
                    series(source, metric, data);
                    ret.put(key, data);
                }
            }
        }

        return ret;
    }

    /**
     * Appends one sample of the named metric from source to data. It creates the arrays on the
     * first sample and appends on later ones. appName is overwritten with every sample, so the
     * last hit's value remains. An unrecognised metric leaves data holding only appName.
     */
    private void series(JSONObject source, String metric, JSONObject data) {
        String xAxisValue = source.getString("xAxis");
        data.put("appName", source.getString("appName"));
        switch (metric) {
            case "heapMemory":
                fillMemoryData(source, "heap", data);
                break;
            case "nonHeapMemory":
                fillMemoryData(source, "non-heap", data);
                break;
            case "metaspace":
                fillMemoryData(source, "pools.Metaspace", data);
                break;
            case "codeCache":
                fillMemoryData(source, "pools.Code-Cache", data);
                break;
            case "GCDuration":

                JSONArray fullGc = data.getJSONArray("fullGc");
                Object fullValue;
                Object fullCount;
                Object youngValue;
                Object youngCount;
                // Collector choice is read from the document. If the G1 old-generation time key
                // exists, the four G1 keys are used. Otherwise the Parallel collector keys are
                // used. A missing key reads as 0 through getIntValue.
                if (source.containsKey(METRIC_GC + "G1-Old-Generation.time")) {
                    fullValue = source.getIntValue(METRIC_GC + "G1-Old-Generation.time");
                    fullCount = source.getIntValue(METRIC_GC + "G1-Old-Generation.count");
                    youngValue = source.getIntValue(METRIC_GC + "G1-Young-Generation.time");
                    youngCount = source.getIntValue(METRIC_GC + "G1-Young-Generation.count");
                } else {
                    fullValue = source.getIntValue(METRIC_GC + "PS-MarkSweep.time");
                    fullCount = source.getIntValue(METRIC_GC + "PS-MarkSweep.count");
                    youngValue = source.getIntValue(METRIC_GC + "PS-Scavenge.time");
                    youngCount = source.getIntValue(METRIC_GC + "PS-Scavenge.count");
                }

                // The fullGc array stands for all five arrays: if it exists, the others were
                // created alongside it.
                if (fullGc != null) {
                    data.getJSONArray("xAxis").add(xAxisValue);
                    data.getJSONArray("fullGc").add(fullValue);
                    data.getJSONArray("fullGcCount").add(fullCount);
                    data.getJSONArray("youngGc").add(youngValue);
                    data.getJSONArray("youngGcCount").add(youngCount);

                } else {
                    JSONArray fullGcData = new JSONArray();
                    fullGcData.add(fullValue);
                    JSONArray fullGcCount = new JSONArray();
                    fullGcCount.add(fullCount);
                    JSONArray yongGcData = new JSONArray();
                    yongGcData.add(youngValue);
                    JSONArray yongGcCount = new JSONArray();
                    yongGcCount.add(youngCount);
                    JSONArray xAxisData = new JSONArray();
                    xAxisData.add(xAxisValue);

                    data.put("fullGc", fullGcData);
                    data.put("fullGcCount", fullGcCount);
                    data.put("youngGc", yongGcData);
                    data.put("youngGcCount", yongGcCount);
                    data.put("xAxis", xAxisData);
                }
                break;
            case "class":
                JSONArray classData = data.getJSONArray("value");
                // The raw value is stored, so a missing key adds null to the series.
                Object classValue = source.get(METRIC_SYSTEM + "LoadedClassCount.value");
                if (classData != null) {
                    classData.add(classValue);
                    data.getJSONArray("xAxis").add(xAxisValue);
                } else {
                    JSONArray array = new JSONArray();
                    array.add(classValue);
                    JSONArray xAxisData = new JSONArray();
                    data.put("value", array);
                    xAxisData.add(xAxisValue);
                    data.put("xAxis", xAxisData);
                }
                break;
            case "cpuLoadAvg":
                JSONArray value = data.getJSONArray("value");
                Object cpu = source.get(METRIC_SYSTEM + "cpuLoadAvg.mean");
                if (value != null) {
                    value.add(cpu);
                    data.getJSONArray("xAxis").add(xAxisValue);
                } else {
                    JSONArray array = new JSONArray();
                    array.add(cpu);
                    JSONArray xAxisData = new JSONArray();
                    data.put("value", array);
                    xAxisData.add(xAxisValue);
                    data.put("xAxis", xAxisData);
                }
                break;

            case "systemMem":
                fillPhysicalMemory(source, "physicalMemory", data);
                break;
            case "swapMem":
                fillPhysicalMemory(source, "swapSpace", data);

                break;
            case "sqlExecTime":
                // The mean array stands for the max and xAxis arrays created with it.
                JSONArray mean = data.getJSONArray("mean");
                Object meanValue = source.get("kd.metrics.sql.execute.mean");
                Object maxValue = source.get("kd.metrics.sql.execute.max");
                if (mean != null) {
                    mean.add(meanValue);
                    data.getJSONArray(MAX).add(maxValue);
                    data.getJSONArray("xAxis").add(xAxisValue);
                } else {
                    JSONArray meanData = new JSONArray();
                    meanData.add(meanValue);
                    JSONArray maxData = new JSONArray();
                    maxData.add(maxValue);
                    JSONArray xAxisData = new JSONArray();
                    xAxisData.add(xAxisValue);
                    data.put(MAX, maxData);
                    data.put("mean", meanData);
                    data.put("xAxis", xAxisData);
                }
                break;
            case "webReqTime":
                fillSingerData(source, "kd.metrics.servletfilter.requestTimer", data);
                break;
            case "dubboWaitTime":
                fillSingerData(source, "kd.metrics.dubbo.thread.queuewait", data);
                break;
            case "discardCount":
                fillSingerData(source, "kd.metrics.log.kafka.discardCount", data);
                break;
            case "heapMemoryUsage":
                fillSingerData(source, "kd.metrics.jvm.memory.heap.usage", data);
                break;
            case "nonHeapMemoryUsage":
                fillSingerData(source, "kd.metrics.jvm.memory.non-heap.usage", data);
                break;
            case "oomcount":
                fillSingerData(source, "kd.metrics.jvm.oomcount", data);
                break;
            case "slow30second":
                fillSingerData(source, "kd.metrics.sql.execute.slow30second", data);
                break;
            case "slow60second":
                fillSingerData(source, "kd.metrics.sql.execute.slow60second", data);
                break;
            case "pigeonPublishMessage":
                fillSingerData(source, "kd.metrics.mq.pigeon.publish.message.size", data);
                break;

            case "pigeonReceivedMessage":
                fillSingerData(source, "kd.metrics.mq.pigeon.received.message.size", data);
                break;
            case "pigeonAckMessage":
                fillSingerData(source, "kd.metrics.mq.pigeon.ack.message.size", data);
                break;
            default:
                break;

        }
    }

    /**
     * Generic single-value series. The kafka discard count turns a missing value into 0. The heap
     * and non-heap usage ratios are multiplied by 100 and rounded half-up to two decimals, so
     * 0.73456 becomes 73.46. Every other metric is stored as it is, including null.
     */
    private void fillSingerData(JSONObject source, String metric,
                                JSONObject data) {
        String xAxis = source.getString("xAxis");
        JSONArray value = data.getJSONArray("value");
        Object meanVa = source.get(metric);
        if (value != null) {
            if (metric.equals("kd.metrics.log.kafka.discardCount")) {
                value.add(meanVa == null ? 0 : meanVa);
            } else if (metric.equals("kd.metrics.jvm.memory.heap.usage")
                    || metric.equals("kd.metrics.jvm.memory.non-heap.usage")) {
                // 百分比 处理
                value.add(meanVa == null ? 0
                        : new BigDecimal(meanVa.toString()).multiply(BigDecimal.valueOf(100))
                        .setScale(2, RoundingMode.HALF_UP));
            } else {
                value.add(meanVa);
            }

            data.getJSONArray("xAxis").add(xAxis);
        } else {
            JSONArray array = new JSONArray();
            if (metric.equals("kd.metrics.log.kafka.discardCount")) {
                array.add(meanVa == null ? 0 : meanVa);
            } else if (metric.equals("kd.metrics.jvm.memory.heap.usage")
                    || metric.equals("kd.metrics.jvm.memory.non-heap.usage")) {
                // 百分比处理
                array.add(meanVa == null ? 0
                        : new BigDecimal(meanVa.toString()).multiply(BigDecimal.valueOf(100))
                        .setScale(2, RoundingMode.HALF_UP));
            } else {
                array.add(meanVa);
            }
            JSONArray xAxisData = new JSONArray();
            data.put("value", array);
            xAxisData.add(xAxis);
            data.put("xAxis", xAxisData);
        }
    }

    /**
     * Reads max, used and committed for one memory area, converting each with integer division by
     * unit. For "heap", max is read from kd.metrics.jvm.memory.heap.max. A missing key reads as 0.
     * The max array stands for the other three arrays.
     */
    private void fillMemoryData(JSONObject source, String metric, JSONObject data) {
        JSONArray max = data.getJSONArray(MAX);
        long maxValue = source.getLongValue(METRIC_MEMORY_PRE + metric + "." + MAX) / unit;
        long usedValue = source.getLongValue(METRIC_MEMORY_PRE + metric + "." + USED) / unit;
        long committedValue = source.getLongValue(METRIC_MEMORY_PRE + metric + "." + COMMITTED) / unit;
        String xAxis = source.getString("xAxis");
        if (max != null) {
            max.add(maxValue);
            data.getJSONArray(USED).add(usedValue);
            data.getJSONArray(COMMITTED).add(committedValue);
            data.getJSONArray("xAxis").add(xAxis);
        } else {
            JSONArray maxData = new JSONArray();
            JSONArray usedData = new JSONArray();
            JSONArray committedData = new JSONArray();
            JSONArray xAxisData = new JSONArray();

            maxData.add(maxValue);
            usedData.add(usedValue);
            committedData.add(committedValue);
            xAxisData.add(xAxis);

            data.put(MAX, maxData);
            data.put(USED, usedData);

            data.put(COMMITTED, committedData);
            data.put("xAxis", xAxisData);
        }
    }

    /**
     * Same pattern for the system memory fields total, free and used under
     * kd.metrics.jvm.system.<metric>. The total array marks whether the series already exists.
     */
    private void fillPhysicalMemory(JSONObject source, String metric, JSONObject data) {
        String xAxisValue = source.getString("xAxis");
        JSONArray total = data.getJSONArray("total");
        long totalValue = source.getLongValue(METRIC_SYSTEM + metric + ".total") / unit;
        long freeValue = source.getLongValue(METRIC_SYSTEM + metric + ".free") / unit;
        long usedValue = source.getLongValue(METRIC_SYSTEM + metric + "." + USED) / unit;

        if (total != null) {
            total.add(totalValue);
            data.getJSONArray("xAxis").add(xAxisValue);
            data.getJSONArray("free").add(freeValue);
            data.getJSONArray(USED).add(usedValue);
        } else {
            JSONArray totalData = new JSONArray();
            JSONArray freeData = new JSONArray();
            JSONArray usedData = new JSONArray();

            totalData.add(totalValue);
            freeData.add(freeValue);
            usedData.add(usedValue);
            JSONArray xAxisData = new JSONArray();
            xAxisData.add(xAxisValue);

            data.put("total", totalData);
            data.put("free", freeData);
            data.put(USED, usedData);
            data.put("xAxis", xAxisData);
        }
    }

    /**
     * Lists up to 1000 instanceIds found in the given indices and reads appName and ip from one
     * sample document of each. Every entry is keyed "appName\nip" with the value "dead", so two
     * instances sharing appName and ip collapse into one key. Any failure returns what was built
     * so far, possibly nothing.
     */
    private JSONObject getAllInstance(String[] indices) {
        JSONObject ret = new JSONObject();
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            TermsAggregationBuilder componentBuilder =
                    AggregationBuilders.terms("agg_instanceId").field("instanceId.keyword").size(1000);
            componentBuilder.subAggregation(AggregationBuilders.topHits("doc_Source").size(1));
            sourceBuilder.aggregation(componentBuilder);
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(indices);
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest);
            RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {

                final Aggregations aggregations = searchResponse.getAggregations();

                if (aggregations != null) {
                    final Terms agg_srcService = aggregations.get("agg_instanceId");
                    for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                        ParsedTopHits topHits = bucket.getAggregations().get("doc_Source");
                        SearchHit[] hits = topHits.getHits().getHits();
                        final Map<String, Object> sourceAsMap = hits[0].getSourceAsMap();
                        ret.put(sourceAsMap.get("appName") + "\n" + sourceAsMap.get("ip"), "dead");
                    }
                }
            }

        } catch (Exception exception) {
            logger.error("query instances error", exception);
        }
        return ret;
    }

    /**
     * 多集群应用维度拓扑查询
     * @param from
     * @param to
     * @param source
     * @param target
     * @param minDuration
     * @return
     */
    @Override
    public JSONObject queryTopoServiceInstances(Date from, Date to, String source, String target, String minDuration) {
        JSONObject topoData = new JSONObject();
        try {
            SearchRequest searchRequest = new SearchRequest();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.filter(QueryBuilders.rangeQuery(DURATION_MICROS).gte(Integer.parseInt(minDuration) * 1000));
            boolQueryBuilder.filter(QueryBuilders.rangeQuery(TIMESTAMP).gte(from.getTime()).lte(to.getTime()));
            boolQueryBuilder.filter(QueryBuilders.termsQuery("srcService.keyword", source));
            boolQueryBuilder.filter(QueryBuilders.termsQuery("descService.keyword", target));
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            TermsAggregationBuilder componentBuilder =
                    AggregationBuilders.terms("agg_srcService").field("srcServiceInstanceId.keyword").size(AGG_QUERY_SIZE);
            TermsAggregationBuilder destService =
                    AggregationBuilders.terms("destInstances").field("descServiceInstanceId.keyword").size(AGG_QUERY_SIZE);
            TermsAggregationBuilder destServiceType =
                    AggregationBuilders.terms("destInstanceType").field("destServiceType.keyword").size(1);
            TermsAggregationBuilder destComponentType =
                    AggregationBuilders.terms("destComponentType").field("destComponent.keyword").size(1);
            TermsAggregationBuilder destServiceProtocol =
                    AggregationBuilders.terms("destInstanceProtocol").field("protocol.keyword").size(1);
            destService.subAggregation(AggregationBuilders.avg("avg_time").field(DURATION_MICROS));
            destService.subAggregation(destServiceType);
            destService.subAggregation(destServiceProtocol);
            destService.subAggregation(destComponentType);

            componentBuilder.subAggregation(destService);

            sourceBuilder.aggregation(componentBuilder);
            sourceBuilder.query(boolQueryBuilder);
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, kd.bos.government.Constant.TOPOLOGY_SERVICE_PRE));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

            SearchResponse searchResponse = esClient.search(searchRequest);
            Aggregations aggregations = searchResponse.getAggregations();

            // Nodes and edges are HashSets of maps, so two maps with equal entries count once. A
            // destination node equal to one already present is not duplicated.
            Set<Map<String, Object>> nodes = new HashSet<Map<String, Object>>(32);
            Set<Map<String, Object>> edges = new HashSet<Map<String, Object>>(32);
            topoData.put("nodes", nodes);
            topoData.put("edges", edges);

            if (aggregations != null) {
                Terms agg_srcService = aggregations.get(AGG_SRC_SERVICE);
                boolean added = false;
                for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                    String key = bucket.getKeyAsString();
                    Map<String, Object> node = new HashMap<String, Object>(8);
                    node.put("id", key);
                    node.put("node_type", CLOUD);
                    // The three built-in user nodes are labelled by name alone. Other instances
                    // get the instance marker above their id.
                    if (isUserNodeForTopo(key)) {
                        node.put("label", key);
                    } else {
                        node.put("label", INSTANCE_PLACEHOLDER + "\n" + key);
                    }
                    nodes.add(node);

                    Aggregations destInstancesAgg = bucket.getAggregations();

                    Terms destInstancesTerms = destInstancesAgg.get("destInstances");
                    for (Terms.Bucket bucketDest : destInstancesTerms.getBuckets()) {
                        String destInstanceId = bucketDest.getKeyAsString();
                        ParsedAvg avg_time = bucketDest.getAggregations().get("avg_time");
                        Terms destServiceInstanceTypeTerm =
                                bucketDest.getAggregations().get("destInstanceType");
                        String destServiceInstanceType = destServiceInstanceTypeTerm.getBuckets()
                                .get(0).getKeyAsString();
                        Terms destServiceInstanceProtocolTerm =
                                bucketDest.getAggregations().get("destInstanceProtocol");
                        String destServiceInstanceProtocol =
                                destServiceInstanceProtocolTerm.getBuckets().get(0).getKeyAsString();
                        Terms destComponentTypeTerm = bucketDest.getAggregations().get("destComponentType");
                        String destComponentTypeStr = destComponentTypeTerm.getBuckets().get(0).getKeyAsString();
                        bucketDest.getAggregations().get("avg_time");
                        double value = avg_time.getValue();

                        Map<String, Object> edge = new HashMap<String, Object>(8);
                        edge.put("source", key);
                        edge.put("target", destInstanceId);
                        // A "component" destination type gives the edge that component's name.
                        // Everything else becomes a cloud edge.
                        if (destServiceInstanceType.equals("component")) {
                            edge.put("edge_type", destComponentTypeStr);
                        } else {
                            edge.put("edge_type", CLOUD);
                        }
                        edge.put("level", 4);
                        edge.put("avg_time", value);
                        String tipCost ;
                        // Costs of 1000 or more are shown in ms rounded half-up to whole units:
                        // 1500.0 becomes 1.5, then 2, shown as "2.0ms". Smaller costs keep two
                        // decimals, so 812.345 becomes "812.35μs".
                        if (value >= 1000) {
                            BigDecimal bigDecimal = BigDecimal.valueOf(value / 1000);
                            tipCost = bigDecimal.setScale(0, RoundingMode.HALF_UP).doubleValue() + "ms";
                        } else {
                            BigDecimal bigDecimal = BigDecimal.valueOf(value);
                            tipCost = bigDecimal.setScale(2, RoundingMode.HALF_UP).doubleValue() + "μs";
                        }
                        edge.put("label", "Cost:" + (tipCost));
                        edge.put("tipCalls", bucketDest.getDocCount());
                        edge.put("tipCost", (tipCost));
                        edges.add(edge);
                        // A node map is built for the destination of every edge, and the HashSet
                        // drops those equal to a node already present.
                        if (!added) {
                            node = new HashMap<String, Object>(8);
                            node.put("id", destInstanceId);
                            if (destServiceInstanceType.equals("component")) {
                                node.put("node_type", destComponentTypeStr);
                                node.put("label", destInstanceId);

                            } else {
                                node.put("label", INSTANCE_PLACEHOLDER + "\n" + destInstanceId);
                                node.put("node_type", CLOUD);
                            }

                            nodes.add(node);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("query topo error,", e);
        }
        return topoData;
    }

    /**
     * 单集群拓扑查询
     *
     * @param from
     * @param to
     * @param source
     * @param target
     * @param minDuration
     * @return
     */
    @Override
    public JSONObject queryTopo(Date from, Date to, String source, String target, String minDuration) {
        JSONObject topoData = new JSONObject();
        try {
            SearchRequest searchRequest = new SearchRequest();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            // minDuration is parsed as whole milliseconds and compared in microseconds. A
            // non-integer string throws, which is logged, and the result then carries only
            // activeNodes.
            boolQueryBuilder.filter(QueryBuilders.rangeQuery(DURATION_MICROS).gte(Integer.parseInt(minDuration) * 1000));
            boolQueryBuilder.filter(QueryBuilders.rangeQuery(TIMESTAMP).gte(from.getTime()).lte(to.getTime()));
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // Every level uses the map execution hint and breadth-first collection, so
            // sub-aggregations run only for the top buckets kept at each level.
            TermsAggregationBuilder aggSrcServiceBuilder =
                    AggregationBuilders.terms(AGG_SRC_SERVICE).executionHint("map").field("srcService.keyword")
                            .collectMode(Aggregator.SubAggCollectionMode.BREADTH_FIRST).size(AGG_QUERY_SIZE);
            TermsAggregationBuilder aggSrcServiceTypeBuilder =
                    AggregationBuilders.terms(AGG_SRC_SERVICE_TYPE).executionHint("map").field("srcServiceType.keyword")
                            .collectMode(Aggregator.SubAggCollectionMode.BREADTH_FIRST).size(AGG_QUERY_SIZE);
            TermsAggregationBuilder aggSrcServiceInstancesBuilder =
                    AggregationBuilders.terms("srcServiceInstances").executionHint("map").field("srcServiceInstanceId.keyword")
                            .collectMode(Aggregator.SubAggCollectionMode.BREADTH_FIRST).size(AGG_QUERY_SIZE);
            TermsAggregationBuilder destServiceBuilder =
                    AggregationBuilders.terms("destService").executionHint("map").field("descService.keyword")
                            .collectMode(Aggregator.SubAggCollectionMode.BREADTH_FIRST).size(AGG_QUERY_SIZE);
            aggSrcServiceBuilder.subAggregation(aggSrcServiceTypeBuilder);
            aggSrcServiceBuilder.subAggregation(destServiceBuilder);
            aggSrcServiceBuilder.subAggregation(aggSrcServiceInstancesBuilder);
            TermsAggregationBuilder destServiceTypeBuilder =
                    AggregationBuilders.terms(AGG_DESC_SERVICE_TYPE).executionHint("map").field("destServiceType.keyword")
                            .collectMode(Aggregator.SubAggCollectionMode.BREADTH_FIRST).size(1);
            TermsAggregationBuilder destServiceProtocolBuilder =
                    AggregationBuilders.terms("protocol").executionHint("map").field("protocol.keyword")
                            .collectMode(Aggregator.SubAggCollectionMode.BREADTH_FIRST).size(AGG_QUERY_SIZE);
            TermsAggregationBuilder destInstancesBuilder =
                    AggregationBuilders.terms("destInstances").executionHint("map").field("descServiceInstanceId.keyword")
                            .collectMode(Aggregator.SubAggCollectionMode.BREADTH_FIRST).size(100);
            AvgAggregationBuilder avgDescServiceBuilder =
                    AggregationBuilders.avg("avg_time").field(DURATION_MICROS);
            destServiceBuilder.subAggregation(destServiceTypeBuilder);
            destServiceBuilder.subAggregation(avgDescServiceBuilder);
            destServiceBuilder.subAggregation(destInstancesBuilder);
            destServiceBuilder.subAggregation(destServiceProtocolBuilder);

            sourceBuilder.aggregation(aggSrcServiceBuilder);
            sourceBuilder.query(boolQueryBuilder);
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, kd.bos.government.Constant.TOPOLOGY_SERVICE_PRE));

            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            System.currentTimeMillis();
            SearchResponse searchResponse = esClient.search(searchRequest);
            Aggregations aggregations = searchResponse.getAggregations();
            Set<String> componentExist = new HashSet<String>(32);
            Set<Map<String, Object>> nodes = new HashSet<Map<String, Object>>(32);
            Set<Map<String, Object>> edges = new HashSet<Map<String, Object>>(32);
            topoData.put("nodes", nodes);
            topoData.put("edges", edges);
            if (aggregations != null) {
                Terms agg_srcService = aggregations.get(AGG_SRC_SERVICE);
                for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                    String key = bucket.getKeyAsString();
                    if(key.contains("User-")) {
                       System.out.println(1);
                    }
                    Terms srcServiceTypeTerm = bucket.getAggregations().get(AGG_SRC_SERVICE_TYPE);
                    // The first bucket of the size-1 type aggregation is the source's most
                    // frequent type. Every source bucket has documents, so index 0 exists.
                    String srcServiceType = srcServiceTypeTerm.getBuckets().get(0).getKeyAsString();
                    Map<String, Object> node = new HashMap<String, Object>(8);
                    // A service first seen as a destination already has a node. When it later
                    // shows up as a source, that node is kept as it is.
                    if (!componentExist.contains(key)) {
                        node = new HashMap<String, Object>(8);
                        node.put("id", key);
                        if (isUserNodeForTopo(key)) {
                            node.put("label", key);
                        } else {
                            Terms srcInstances = bucket.getAggregations().get("srcServiceInstances");
                            // The label starts with the number of distinct source instances,
                            // followed by the node marker and the name, for example
                            // "3{#node#}\norders".
                            node.put("label", srcInstances.getBuckets().size() + NODE_PLACEHOLDER + "\n" + key);
                            node.put("node_type", CLOUD);
                            List<String> instances = new ArrayList<String>(10);
                            for (Terms.Bucket bucketInstance : srcInstances.getBuckets()) {
                                instances.add(bucketInstance.getKeyAsString());
                            }
                            node.put("instances", instances);
                        }
                        nodes.add(node);

                        componentExist.add(key);
                    }

                    Terms agg_descService = bucket.getAggregations().get("destService");
                    for (Terms.Bucket bucket1 : agg_descService.getBuckets()) {
                        Terms destServiceTypeTerm = bucket1.getAggregations().get(AGG_DESC_SERVICE_TYPE);
                        String destServiceType = destServiceTypeTerm.getBuckets().get(0).getKeyAsString();
                        Map<String, Object> edge = new HashMap<String, Object>(8);
                        edge.put("source", key);
                        String keyAsString = bucket1.getKeyAsString();
                        Terms destInstances = bucket1.getAggregations().get("destInstances");
                        edge.put("target", keyAsString);
                        String destServiceProtocol = "";
                        // Component destinations read their most frequent protocol and become
                        // level-3 edges whose type is the destination name. Service destinations
                        // become level-1 cloud edges.
                        if (destServiceType.equals("component")) {
                            Terms destServiceProtocolTerm = bucket1.getAggregations().get("protocol");
                            destServiceProtocol = destServiceProtocolTerm.getBuckets().get(0).getKeyAsString();
                            edge.put("level", 3);
                            edge.put("edge_type", keyAsString);
                        } else {
                            edge.put("level", 1);
                            edge.put("edge_type", CLOUD);
                        }
                        ParsedAvg avg_time = bucket1.getAggregations().get("avg_time");
                        double value = avg_time.getValue();
                        edge.put("avg_time", value);
                        String tipCost;
                        // Like queryTopoServiceInstances, but the millisecond form keeps two
                        // decimals: 1234.567 becomes 1.23, shown as "1.23ms".
                        if (value >= 1000) {
                            BigDecimal bigDecimal = BigDecimal.valueOf(value / 1000);
                            tipCost = bigDecimal.setScale(2, RoundingMode.HALF_UP).doubleValue() + "ms";
                        } else {
                            BigDecimal bigDecimal = BigDecimal.valueOf(value);
                            tipCost = bigDecimal.setScale(2, RoundingMode.HALF_UP).doubleValue() + "μs";
                        }
                        edge.put("tipCalls", bucket1.getDocCount());

                        edge.put("tipCost", (tipCost));
                        edge.put("label", "Cost:" + (tipCost));

                        if (!componentExist.contains(keyAsString)) {
                            node = new HashMap<String, Object>();
                            List<String> instances = new ArrayList<String>(10);
                            for (Terms.Bucket bucketInstance : destInstances.getBuckets()) {
                                instances.add(bucketInstance.getKeyAsString());
                            }
                            if (destServiceType.equals("component")) {
                                node.put("protocol", destServiceProtocol);
                                node.put("node_type", keyAsString);
                            } else {
                                node.put("node_type", CLOUD);
                            }
                            node.put("instances", instances);
                            node.put("id", keyAsString);
                            Integer integer = destInstances.getBuckets().size();
                            // Destination labels count that destination's instances, capped at 100
                            // by the destInstances size.
                            node.put("label", integer + NODE_PLACEHOLDER + "\n" + keyAsString);
                            nodes.add(node);
                            componentExist.add(keyAsString);
                        }
                        edges.add(edge);
                    }

                }
            }
        } catch (Exception e) {
            logger.error("query topo error,", e);
        } finally {
            List<String> activeNodes = activeNodesJson();
            topoData.put("activeNodes", activeNodes);
        }
        return topoData;
    }

    /**
     * Exact match on the three fixed user node ids. Other ids starting with "User-" are not
     * treated as user nodes here.
     */
    private boolean isUserNodeForTopo(String nodeId) {
        return "User-mobile".equals(nodeId) || "User-api".equals(nodeId) || "User-web".equals(nodeId);
    }


    /**
     * 查询拓扑调用的API
     *
     * @param from
     * @param to
     * @param source
     * @param target
     * @param apiName
     * @return
     */
    @Override
    public JSONObject queryApiInvoker(Date from, Date to, String source, String target, String apiName) {
        JSONObject topoData = new JSONObject();
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.rangeQuery(COLLECTION_TIME).gte(from.getTime()).lte(to.getTime()));
            // 调用方为gateway 但是拓扑会显示每个浏览器的节点
            boolQueryBuilder.must(QueryBuilders.termsQuery("appName.keyword",
                    source.contains("User-") ? "gateway" : source));

            // The target is matched exactly against destInstance.keyword.
            boolQueryBuilder.must(QueryBuilders.termsQuery("destInstance" + ".keyword", target));
            sourceBuilder.query(boolQueryBuilder);

            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, kd.bos.government.Constant.API_CALL_DATA));

            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            List<Map<String, Object>> apis = new ArrayList<Map<String, Object>>(32);
            if (StringUtils.isEmpty(apiName)) { // 没传API信息，返回聚合列表
                // 根据接口名称聚合，然后计算平均值
                TermsAggregationBuilder componentBuilder =
                        AggregationBuilders.terms("agg_signature").field("signature.keyword").size(Integer.getInteger("monitor.apicall.limit.es.count", AGG_QUERY_SIZE));
                componentBuilder.subAggregation(AggregationBuilders.avg("avg_time").field(DURATION_MICROS));
                sourceBuilder.aggregation(componentBuilder);
                sourceBuilder.size(0);
                SearchResponse searchResponse = esClient.search(searchRequest);
                Aggregations aggregations = searchResponse.getAggregations(); // 获取聚合集合
                if (aggregations != null) {
                    Terms signature = aggregations.get("agg_signature");
                    for (Terms.Bucket bucket : signature.getBuckets()) {
                        Map<String, Object> statsMap = new HashMap<String, Object>(3);
                        statsMap.put("count", bucket.getDocCount());
                        ParsedAvg avg_time = bucket.getAggregations().get("avg_time");
                        statsMap.put("time", avg_time.getValue());
                        statsMap.put("apiName", bucket.getKeyAsString());
                        apis.add(statsMap);
                    }
                }
            } else { // 明确了需要查询哪个RequestInfo 或者API
                // The bool query is changed after it was attached to the builder. Since the
                // builder holds the same object, the signature filter still reaches the search.
                boolQueryBuilder.must(QueryBuilders.termsQuery(SIGNATURE_KEYWORD, apiName));
                sourceBuilder.size(AGG_QUERY_SIZE);
                SearchResponse searchResponse = esClient.search(searchRequest);
                SearchHit[] hits = searchResponse.getHits().getHits();
                for (SearchHit hit : hits) {
                    apis.add(hit.getSourceAsMap()); // 取两千条数据展示到列表
                }
            }
            topoData.put("data", apis);
        } catch (Exception e) {
            logger.error("query topo error,", e);
            topoData.put("data", Collections.emptyList());
        }
        return topoData;
    }

    /**
     * Builds a graph from the source service's instances to the components of one type they call,
     * from the per-instance topology indices. Every source instance is a node, and every component
     * it calls is an edge and a node of that type. Failures are logged and the graph built so far
     * is returned.
     */
    @Override
    public JSONObject queryComponentTopo(Date from, Date to, String source, String target, String type) {
        JSONObject topoData = new JSONObject();
        try {
            SearchRequest searchRequest = new SearchRequest();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.rangeQuery(TIMESTAMP).gte(from.getTime()).lte(to.getTime()));
            boolQueryBuilder.must(QueryBuilders.termsQuery("srcService.keyword", source));
            boolQueryBuilder.must(QueryBuilders.termsQuery("destComponent" + ".keyword", type));
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            TermsAggregationBuilder componentBuilder =
                    AggregationBuilders.terms("agg_srcService").field("srcServiceInstanceId.keyword").size(AGG_QUERY_SIZE);
            TermsAggregationBuilder destService =
                    AggregationBuilders.terms("destInstances").field("descService.keyword").size(AGG_QUERY_SIZE);
            destService.subAggregation(AggregationBuilders.avg("avg_time").field(DURATION_MICROS));
            componentBuilder.subAggregation(destService);

            sourceBuilder.aggregation(componentBuilder);
            sourceBuilder.query(boolQueryBuilder);
            sourceBuilder.size(0);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, kd.bos.government.Constant.TOPOLOGY_PRE));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            SearchResponse searchResponse = esClient.search(searchRequest);

            Aggregations aggregations = searchResponse.getAggregations();

            Set<Map<String, Object>> nodes = new HashSet<Map<String, Object>>(32);
            Set<Map<String, Object>> edges = new HashSet<Map<String, Object>>(32);
            topoData.put("nodes", nodes);
            topoData.put("edges", edges);
            // componentId starts as type + target but is overwritten with each bucket key before
            // it is used.
            String componentId = type + target;
            if (aggregations != null) {
                // The aggregation was named with the literal "agg_srcService", which equals
                // AGG_SRC_SERVICE, so this lookup finds it.
                Terms agg_srcService = aggregations.get(AGG_SRC_SERVICE);
                boolean added = false;
                for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                    String key = bucket.getKeyAsString();
                    Map<String, Object> node = new HashMap<String, Object>(8);

                    node.put("id", key);
                    node.put("node_type", CLOUD);
                    if (isUserNodeForTopo(key)) {
                        node.put("label", key);
                    } else {
                        node.put("label", INSTANCE_PLACEHOLDER + "\n" + key);
                    }
                    nodes.add(node);

                    Aggregations destInstancesAgg = bucket.getAggregations();

                    Terms destInstancesTerms = destInstancesAgg.get("destInstances");
                    for (Terms.Bucket bucketDest : destInstancesTerms.getBuckets()) {
                        componentId = bucketDest.getKeyAsString();
                        ParsedAvg avg_time = bucketDest.getAggregations().get("avg_time");
                        double value = avg_time.getValue();
                        Map<String, Object> edge = new HashMap<String, Object>(8);
                        edge.put("source", key);
                        edge.put("target", componentId);

                        edge.put("edge_type", type);


                        edge.put("level", 4);
                        edge.put("avg_time", value);
                        String tipCost;
                        // The threshold is strictly greater than 1000 here, so an average of
                        // exactly 1000.0 is shown as "1000.0μs". Above the threshold, two decimals
                        // are kept in ms.
                        if (value > 1000) {
                            BigDecimal bigDecimal = BigDecimal.valueOf(value / 1000);
                            tipCost = bigDecimal.setScale(2, RoundingMode.HALF_UP).doubleValue() + "ms";
                        } else {
                            BigDecimal bigDecimal = BigDecimal.valueOf(value);
                            tipCost = bigDecimal.setScale(2, RoundingMode.HALF_UP).doubleValue() + "μs";
                        }

                        edge.put("label", "Cost:" + (tipCost));
                        edge.put("tipCalls", bucketDest.getDocCount());
                        edge.put("tipCost", (tipCost));
                        edges.add(edge);
                        // A component node is built for every edge. Identical maps merge in the
                        // HashSet.
                        if (!added) {
                            node = new HashMap<String, Object>(8);
                            node.put("id", componentId);
                            node.put("label", componentId);
                            node.put("node_type", type);
                            nodes.add(node);

                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("query topo error,", e);
        }
        return topoData;
    }

    /**
     * @param from       开始时间
     * @param to         结束时间
     * @param source     实例ID
     * @param target     目标实例ID
     * @param type       组件类型
     * @param apiName    组件调用api名称 聚合组件+方法名
     * @return
     */
    @Override
    public JSONObject queryComponentInvoker(Date from, Date to, String source, String target, String type,
                                            String apiName) {
        JSONObject topoData = new JSONObject();
        try {
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

            boolQueryBuilder.must(QueryBuilders.rangeQuery("timestamp_millis").gte(from.getTime()).lte(to.getTime()));
            boolQueryBuilder.must(QueryBuilders.termQuery("instanceId.keyword", source));
            // The component type and target come from the topology tags that spans carry.
            boolQueryBuilder.must(QueryBuilders.termQuery("tags.topology.destComponent.keyword", type));  // 调用的组件类型
            boolQueryBuilder.must(QueryBuilders.termQuery("tags.topology.descService.keyword", target)); // 调用的组件，调用API信息和耗时
            sourceBuilder.query(boolQueryBuilder);
            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(from, to, kd.bos.government.Constant.SWORD_SPAN_DATA));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            List<Map<String, Object>> apis = new ArrayList<Map<String, Object>>(32);
            if (StringUtils.isEmpty(apiName)) { // 没传API信息，返回聚合列表
                // 根据接口名称聚合，然后计算平均值
                TermsAggregationBuilder componentBuilder =
                        AggregationBuilders.terms("type_signature").field("serviceName.keyword")
                                .size(AGG_QUERY_SIZE);
                TermsAggregationBuilder name_signature =
                        AggregationBuilders.terms("name_signature").field("name.keyword").size(AGG_QUERY_SIZE);
                // The average is taken over the span duration field, in the same unit the trace
                // methods use.
                name_signature.subAggregation(AggregationBuilders.avg("avg_time").field("duration"));
                componentBuilder.subAggregation(name_signature);
                sourceBuilder.aggregation(componentBuilder);
                sourceBuilder.size(0);
                SearchResponse searchResponse = esClient.search(searchRequest);
                Aggregations aggregations = searchResponse.getAggregations(); // 获取聚合集合
                if (aggregations != null) {
                    Terms signature = aggregations.get("type_signature");
                    for (Terms.Bucket bucket : signature.getBuckets()) {
                        String typeName = bucket.getKeyAsString();
                        Terms name_agg = bucket.getAggregations().get("name_signature");

                        for (Terms.Bucket aggBucket : name_agg.getBuckets()) {
                           String methodName = aggBucket.getKeyAsString();
                            Map<String, Object> statsMap = new HashMap<String, Object>(3);
                            statsMap.put("count", aggBucket.getDocCount());
                            ParsedAvg avg_time = aggBucket.getAggregations().get("avg_time");
                            statsMap.put("time", avg_time.getValue());
                            statsMap.put("apiName", typeName + "#" + methodName);
                            apis.add(statsMap);
                        }
                    }
                }
            } else {
                // 明确了需要查询哪个RequestInfo 或者API
                String[] strings = apiName.split("#");
                boolQueryBuilder.must(QueryBuilders.termQuery("serviceName.keyword", strings[0]));
                boolQueryBuilder.must(QueryBuilders.termQuery("name.keyword", strings[1]));
                sourceBuilder.size(AGG_QUERY_SIZE);
                SearchResponse searchResponse = esClient.search(searchRequest);
                SearchHit[] hits = searchResponse.getHits().getHits();
                for (SearchHit hit : hits) {
                    Map<String, Object> apiData = new HashMap<String, Object>(8);
                    final Map<String, Object> sourceAsMap = hit.getSourceAsMap();
                    apiData.put("traceId", sourceAsMap.get("traceId"));
                    apiData.put(COLLECTION_TIME, sourceAsMap.get("timestamp_millis"));
                    final Map<String, Object> tags = (Map<String, Object>) sourceAsMap.get("tags");
                    // The cloud key carries the span's tags.appId. srcIp and destIp echo the
                    // arguments unchanged.
                    apiData.put(CLOUD, tags.get("appId"));
                    apiData.put("srcIp", source);
                    apiData.put("destIp",target);
                    // The value is returned under durationMicros even though it comes from the
                    // span duration field.
                    apiData.put("durationMicros",sourceAsMap.get(DURATION));
                    apis.add(apiData); // 取两千条数据展示到列表
                }
            }
            topoData.put("data", apis);
        } catch (Exception e) {
            logger.error("query topo error,", e);
            topoData.put("data", Collections.emptyList());
        }
        return topoData;
    }

    /**
     * 获取存活节点数据
     *
     * @return
     */
    public List<String> activeNodesJson() {
        List<String> nodeList = new ArrayList<String>(10);
        try {
            Map<String, String> nodesMap = ClusterInstances.getAllOriginNodesString();
            for (Map.Entry<String, String> entry : nodesMap.entrySet()) {
                nodeList.add(entry.getKey());
            }
        } catch (Exception exception) {
            logger.error("get nodes error from zookeeper", exception);
        }
        return nodeList;
    }

}
