/*
 * Builds a date histogram aggregation whose request body can carry a fixed_interval string, on top
 * of the library builder. The constructors only delegate to the parent, and fixedInterval stores
 * the string for later. When the body is serialized, doXContentBody writes fixed_interval if one
 * was set, then the offset, order, keyed flag, minimum document count and extended bounds read
 * back from the parent.
 */
package kd.bos.government.storage.impl.elasticsearch.client.v8;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;

public class DateHistogramAggregationBuilderV8 extends
        org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder {
    /**
     * Stays null until fixedInterval is called, and null keeps fixed_interval out of the body.
     */
    private String fixedInterval;

    public DateHistogramAggregationBuilderV8(String name) {
        super(name);
    }

    protected DateHistogramAggregationBuilderV8(DateHistogramAggregationBuilder clone, AggregatorFactories.Builder factoriesBuilder, Map<String, Object> metaData) {
        super(clone, factoriesBuilder, metaData);
    }

    public DateHistogramAggregationBuilderV8(StreamInput in) throws IOException {
        super(in);
    }

    /**
     * Stores the string as given, for example "1d", and returns this so calls can be chained.
     */
    public DateHistogramAggregationBuilderV8 fixedInterval(String interval) {
        this.fixedInterval = interval;
        return this;
    }

    @Override
    protected XContentBuilder doXContentBody(XContentBuilder builder, Params params) throws IOException {
        if (fixedInterval != null) {
            builder.field("fixed_interval", fixedInterval);
        }
        builder.field(Histogram.OFFSET_FIELD.getPreferredName(), super.offset());
        if (super.order() != null) {
            builder.field(Histogram.ORDER_FIELD.getPreferredName());
            super.order().toXContent(builder, params);
        }
        builder.field(Histogram.KEYED_FIELD.getPreferredName(), super.keyed());
        builder.field(Histogram.MIN_DOC_COUNT_FIELD.getPreferredName(), super.minDocCount());
        if (super.extendedBounds() != null) {
            super.extendedBounds().toXContent(builder, params);
        }
        return builder;
    }
}
