package kd.bos.government.observe;

import java.util.Date;
import java.util.Map;

import kd.bos.government.observe.internal.MetricsLogServiceHelper;
import kd.bos.government.observe.internal.ObserveRecordImpl;

public class ObserveReporter {

    /**
     * 业务操作记录上报。
     *
     * @param app       应用编码
     * @param form      业务实体
     * @param number    业务编码
     * @param bizDate   业务日期
     * @param labels    标签
     * @param dataCount 数据量
     * @param cost      耗时，单位：ms
     */
    public static void record(String app, String form, String number, Date bizDate, Map<String, String> labels, long dataCount, long cost) {
        // Sending is asynchronous; this returns once the record has been queued or dropped.
        MetricsLogServiceHelper.record(app, form, number, bizDate, labels, dataCount, cost);
    }

    /**
     * Timing starts here. Use with try-with-resources so close() reports once, filtered by the
     * cost and data-count thresholds.
     */
    public static ObserveRecord startRecord(String app, String form, String number, Date bizDate, Map<String, String> labels) {
        return new ObserveRecordImpl(app, form, number, bizDate, labels);
    }

    /**
     * 业务度量，不做阈值判断直接上报。
     *
     * @param number  业务编码
     * @param bizDate 业务日期
     * @param labels  标签
     * @param value   度量
     */
    public static void metrics(String number, Date bizDate, Map<String, String> labels, double value) {
        MetricsLogServiceHelper.metrics(number, bizDate, labels, value);
    }

    /**
     * 业务度量，度量值达到阈值时才上报
     *
     * @param number         业务编码
     * @param bizDate        业务日期
     * @param labels         标签
     * @param value          度量
     * @param valueThreshold 度量阈值
     */
    public static void metrics(String number, Date bizDate, Map<String, String> labels, double value, double valueThreshold) {
        // Passing NaN as valueThreshold reports every value unless a system property sets a
        // threshold for this number.
        ObserveRecordImpl record = new ObserveRecordImpl(number, bizDate, labels, value);
        record.setValueThreshold(valueThreshold);
        MetricsLogServiceHelper.metrics(record);
    }
}
