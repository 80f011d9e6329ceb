/*
 * Message body for one business log or metric sample: who produced it (tenant, data center,
 * cluster, instance, app), what it concerns (form, feature number, labels, trace id, business
 * date) and three measures. The single constructor sets every field. Only app, form, value,
 * dataCount and cost have setters, so the identifying fields stay fixed after construction while
 * those five can still be adjusted before the object is sent.
 */
package kd.bos.government.observe.internal;

import java.util.Date;
import java.util.Map;

/**
 * 业务日志/指标消息体，以JSON发送到kafka，因此每个字段都有getter。
 */
public class MetricsLogObject {
    private String tenantId;
    private String accountId;
    private String app;
    private String form;
    /**
     * Named fnumber although the constructor parameter is number. Since the object is sent through
     * its getters, the JSON field follows getFnumber.
     */
    private String fnumber;
    private String clusterName;
    private String instanceId;
    private String appName;
    /**
     * The caller's Date reference is stored as given. Mutating that Date after construction
     * changes this object's business date too.
     */
    private Date bizDate;
    /**
     * The map is stored without copying, so later changes by the caller show through getLabels. A
     * null map stays null.
     */
    private Map<String, String> labels;
    private String traceId;
    /**
     * A double, unlike dataCount and cost, which are longs.
     */
    private double value;
    private long dataCount;
    private long cost;

    /**
     * @param tenantId    租户
     * @param accountId   数据中心
     * @param app         应用编码
     * @param form        BOS编码
     * @param number      业务编码，表示特性
     * @param clusterName 集群
     * @param instanceId  实例
     * @param appName     应用名
     * @param bizDate     业务日期
     * @param labels      标签
     * @param traceId     调用链
     * @param value       度量值
     * @param dataCount   数据量
     * @param cost        耗时(ms)
     */
    public MetricsLogObject(String tenantId, String accountId, String app, String form, String number,
                            String clusterName, String instanceId, String appName, Date bizDate,
                            Map<String, String> labels, String traceId, double value, long dataCount, long cost) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.app = app;
        this.form = form;
        // The number argument lands in fnumber, which has no setter.
        this.fnumber = number;
        this.clusterName = clusterName;
        this.instanceId = instanceId;
        this.appName = appName;
        this.bizDate = bizDate;
        this.labels = labels;
        this.traceId = traceId;
        this.value = value;
        this.dataCount = dataCount;
        this.cost = cost;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public String getFnumber() {
        return fnumber;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getAppName() {
        return appName;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public String getTraceId() {
        return traceId;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public long getDataCount() {
        return dataCount;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }
}
