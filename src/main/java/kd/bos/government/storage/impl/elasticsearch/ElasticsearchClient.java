package kd.bos.government.storage.impl.elasticsearch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.government.storage.Storage;

/**
 * The Storage served by Elasticsearch, where every data type is kept in daily indices named
 * prefix + yyyy-MM-dd.
 */
public interface ElasticsearchClient extends Storage {

    /**
     * One index name per day from the day of from to the day of to, both included, in the default
     * time zone. For example 2024-05-01 10:00 to 2024-05-03 08:00 with prefix "p_" gives p_2024-05-01,
     * p_2024-05-02 and p_2024-05-03. A from on a later day than to gives no names.
     *
     * @param from     开始时间
     * @param to       结束时间
     * @param indexPre 索引前缀
     * @return 索引名
     */
    static String[] getIndices(Date from, Date to, String indexPre) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        List<String> indices = new ArrayList<>(8);
        Calendar day = Calendar.getInstance();
        day.setTime(from);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        while (!day.getTime().after(to)) {
            indices.add(indexPre + dateFormat.format(day.getTime()));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return indices.toArray(new String[0]);
    }
}
