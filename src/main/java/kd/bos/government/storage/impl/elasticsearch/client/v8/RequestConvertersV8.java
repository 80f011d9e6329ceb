package kd.bos.government.storage.impl.elasticsearch.client.v8;

import java.io.IOException;
import java.util.Locale;
import java.util.StringJoiner;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Request;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentType;

/**
 * Builds the low-level search request for servers above version 6, which know no mapping types.
 */
public class RequestConvertersV8 {

    /**
     * POST /{indices}/{endpoint}, e.g. "/a_2024-05-01,a_2024-05-02/_search", with the source as the
     * JSON body. typed_keys lets the client parse the aggregations, and rest_total_hits_as_int keeps
     * the total hit count a plain number.
     *
     * @param searchRequest  the search
     * @param searchEndpoint endpoint, e.g. _search
     * @param version        es main version; only servers above 6 come here, so no types are written
     * @return the low-level request
     */
    public static Request search(SearchRequest searchRequest, String searchEndpoint, int version) throws IOException {
        StringBuilder endpoint = new StringBuilder();
        String[] indices = searchRequest.indices();
        if (indices != null && indices.length > 0) {
            endpoint.append('/').append(String.join(",", indices));
        }
        endpoint.append('/').append(searchEndpoint);
        Request request = new Request("POST", endpoint.toString());

        request.addParameter("typed_keys", "true");
        request.addParameter("rest_total_hits_as_int", "true");
        if (searchRequest.routing() != null) {
            request.addParameter("routing", searchRequest.routing());
        }
        if (searchRequest.preference() != null) {
            request.addParameter("preference", searchRequest.preference());
        }
        IndicesOptions indicesOptions = searchRequest.indicesOptions();
        request.addParameter("ignore_unavailable", Boolean.toString(indicesOptions.ignoreUnavailable()));
        request.addParameter("allow_no_indices", Boolean.toString(indicesOptions.allowNoIndices()));
        StringJoiner expandWildcards = new StringJoiner(",");
        if (indicesOptions.expandWildcardsOpen()) {
            expandWildcards.add("open");
        }
        if (indicesOptions.expandWildcardsClosed()) {
            expandWildcards.add("closed");
        }
        request.addParameter("expand_wildcards", expandWildcards.length() == 0 ? "none" : expandWildcards.toString());
        request.addParameter("search_type", searchRequest.searchType().name().toLowerCase(Locale.ROOT));
        if (searchRequest.requestCache() != null) {
            request.addParameter("request_cache", Boolean.toString(searchRequest.requestCache()));
        }
        if (searchRequest.scroll() != null) {
            request.addParameter("scroll", searchRequest.scroll().keepAlive().getStringRep());
        }

        if (searchRequest.source() != null) {
            BytesReference source = XContentHelper.toXContent(searchRequest.source(), XContentType.JSON, false);
            BytesRef bytes = source.toBytesRef();
            request.setEntity(new ByteArrayEntity(bytes.bytes, bytes.offset, bytes.length, ContentType.APPLICATION_JSON));
        }
        return request;
    }
}
