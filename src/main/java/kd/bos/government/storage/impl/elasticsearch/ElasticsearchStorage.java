package kd.bos.government.storage.impl.elasticsearch;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.storage.impl.elasticsearch.client.HighLevelAccessClient;

/**
 * The storage of type ELASTICSEARCH: a HighLevelAccessClient built from the connection settings in the
 * system properties.
 */
public class ElasticsearchStorage extends HighLevelAccessClient {

    public ElasticsearchStorage() {
        super(new ElasticsearchConfig());
    }
}
