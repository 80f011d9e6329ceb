/*
 * Sends search requests through a high level client that knows the server's major version. Up to
 * version 6 it uses the library's standard search. Above that, RequestConvertersV8 builds the
 * request for the _search endpoint with the version, and SearchResponse.fromXContent parses the
 * reply.
 */
package kd.bos.government.storage.impl.elasticsearch.client.v8;

import java.io.IOException;
import java.util.Collections;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

public class RestHighLevelClientV8 extends RestHighLevelClient {

    private int version;

    public RestHighLevelClientV8(RestClientBuilder restClientBuilder, int version) {
        super(restClientBuilder);
        this.version = version;
    }

    public SearchResponse search(SearchRequest searchRequest) throws IOException {
        if (version <= 6) {
            return super.search(searchRequest,RequestOptions.DEFAULT);
        } else {
            // The empty set means no error status code is ignored.
            return super.performRequestAndParseEntity(
                    searchRequest,
                    searchRequest1 -> RequestConvertersV8.search(searchRequest1,"_search",version),
                    RequestOptions.DEFAULT,
                    SearchResponse::fromXContent,
                    Collections.emptySet()
            );
        }
    }
}
