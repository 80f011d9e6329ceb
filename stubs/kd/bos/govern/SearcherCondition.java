// Stand-in for the platform's kd.bos.govern.SearcherCondition: what a scroll search reads and where the rows go.
package kd.bos.govern;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * The time window, index prefix, fields, filter, order, page size, row limit and row consumer of
 * a scroll search.
 */
public class SearcherCondition {
    private Date from;
    private Date to;
    private String indexPre;
    private String[] fields;
    private QueryBuilder where;
    private String orderby;
    private int batch;
    private int maxSize;
    private Consumer<List<Map<String, String>>> consumer;

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    public String getIndexPre() {
        return indexPre;
    }

    public void setIndexPre(String indexPre) {
        this.indexPre = indexPre;
    }

    public String[] getFields() {
        return fields;
    }

    public void setFields(String[] fields) {
        this.fields = fields;
    }

    public QueryBuilder getWhere() {
        return where;
    }

    public void setWhere(QueryBuilder where) {
        this.where = where;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public int getBatch() {
        return batch;
    }

    public void setBatch(int batch) {
        this.batch = batch;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public Consumer<List<Map<String, String>>> getConsumer() {
        return consumer;
    }

    public void setConsumer(Consumer<List<Map<String, String>>> consumer) {
        this.consumer = consumer;
    }
}
