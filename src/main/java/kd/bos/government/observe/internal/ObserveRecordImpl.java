/*
 * Holds one business operation or metric observation and decides, by thresholds, whether
 * MetricsLogServiceHelper reports it. An operation record starts timing at construction; the
 * caller may set a data count and thresholds, and close() measures the elapsed cost and reports
 * once if logThreshold() passes. A metric record carries a value that metricsThreshold() checks
 * when MetricsLogServiceHelper.metrics(record) is called. Each threshold comes first from a system
 * property keyed by the number. That property is looked up from the full number down through its
 * underscore-separated prefixes and cached for 60 seconds in a map shared by all instances. The
 * threshold set on the instance applies only when no property is found.
 */
package kd.bos.government.observe.internal;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.government.observe.ObserveRecord;

public class ObserveRecordImpl implements ObserveRecord {
    private String app;
    private String form;
    private String number;
    private Date bizDate;
    private Map<String, String> labels;
    private double value;
    private long dataCount;
    private long cost;
    /**
     * -1 means unset; when both long thresholds are unset, logThreshold reports every record.
     */
    private long costThreshold = -1;
    private long dataCountThreshold = -1;
    /**
     * NaN means unset, so metricsThreshold reports any value.
     */
    private double valueThreshold = Double.NaN;
    private long startTime;
    /**
     * volatile, so a close on another thread is seen by a later call.
     */
    private volatile boolean closed = false;

    /** 配置缓存 TTL，毫秒。减少 System.getProperty 调用次数。 */
    private static final long CONFIG_CACHE_TTL_MS = 60000;

    /**
     * Timing starts here, and close() turns the difference into cost.
     */
    private ObserveRecordImpl() {
        startTime = System.currentTimeMillis();
    }

    /**
     * 业务操作记录构造
     *
     * @param app    应用编码
     * @param form   BOS编码
     * @param number 业务编码
     * @param bizDate 业务日期
     * @param labels 标签
     */
    public ObserveRecordImpl(String app, String form, String number, Date bizDate, Map<String, String> labels) {
        this();
        this.app = app;
        this.form = form;
        this.number = number;
        this.bizDate = bizDate;
        this.labels = labels;
    }

    /**
     * 指标度量构造
     *  @param number 业务编码
     * @param bizDate 业务日期
     * @param labels 标签
     * @param value 度量值
     */
    public ObserveRecordImpl(String number, Date bizDate, Map<String, String> labels, double value) {
        // This constructor does not call this(), so startTime stays 0 and close() leaves cost at
        // 0.
        this.number = number;
        this.bizDate = bizDate;
        this.labels = labels;
        this.value = value;
    }

    /**
     * 设置耗时阈值，达到阈值则进行上报，否则会丢弃。
     *
     * @param costThreshold 最大耗时
     */
    @Override
    public void setCostThreshold(long costThreshold) {
        this.costThreshold = costThreshold;
    }

    /**
     * 设置数据量阈值，达到阈值则进行上报，否则会丢弃。
     *
     * @param dataCountThreshold 数据量
     */
    @Override
    public void setDataCountThreshold(long dataCountThreshold) {
        this.dataCountThreshold = dataCountThreshold;
    }

    /**
     * 阈值度量值
     *
     * @param valueThreshold 度量值
     */
    @Override
    public void setValueThreshold(double valueThreshold) {
        this.valueThreshold = valueThreshold;
    }

    /**
     * 数据量
     * @param dataCount 数据量
     */
    @Override
    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    public String getApp() {
        return app;
    }

    public String getForm() {
        return form;
    }

    public String getNumber() {
        return number;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public double getValue() {
        return value;
    }

    public long getDataCount() {
        return dataCount;
    }

    public long getCost() {
        return cost;
    }

    public boolean logThreshold() {
        // 获取有效阈值（从配置或使用默认阈值）
        long effectiveCostThreshold = getEffectiveCostThreshold();
        long effectiveDataCountThreshold = getEffectiveDataCountThreshold();

        // 如果没有设置任何阈值，默认记录日志
        if (effectiveCostThreshold < 0 && effectiveDataCountThreshold < 0) {
            return true;
        }

        // 检查耗时阈值
        if (effectiveCostThreshold >= 0 && cost >= effectiveCostThreshold) {
            return true;
        }

        // 检查数据量阈值
        if (effectiveDataCountThreshold >= 0 && dataCount >= effectiveDataCountThreshold) {
            return true;
        }

        return false;
    }

    public boolean metricsThreshold() {
        double effectiveValueThreshold = getEffectiveValueThreshold();

        // 如果没有设置阈值 NaN，默认记录日志
        if (Double.isNaN(effectiveValueThreshold)) {
            return true;
        }

        // With a threshold of 0.8, a value of 0.8 reports and 0.79 does not; a NaN value never
        // reports once a threshold exists.
        return this.value >= effectiveValueThreshold;
    }

    // ==================== 阈值配置解析 ====================

    /**
     * 配置缓存条目。
     */
    private static class ConfigCacheEntry {
        /**
         * One class serves both lookups: long lookups store NaN in doubleValue and double lookups
         * store Long.MIN_VALUE in longValue. The key prefixes differ, so each entry is read only
         * as the type it was written with.
         */
        final long longValue;
        final double doubleValue;
        final long timestamp;

        ConfigCacheEntry(long longValue, double doubleValue, long timestamp) {
            this.longValue = longValue;
            this.doubleValue = doubleValue;
            this.timestamp = timestamp;
        }
    }

    /** 配置缓存，ConcurrentHashMap 保证线程安全。 */
    private static final ConcurrentHashMap<String, ConfigCacheEntry> CONFIG_CACHE = new ConcurrentHashMap<>();

    /** 配置缓存 Map 上限，防止大量不同 number 场景下内存无限增长。 */
    private static final int MAX_CONFIG_CACHE_SIZE = 10000;

    /**
     * 获取有效的耗时阈值（优先从配置读取）
     */
    private long getEffectiveCostThreshold() {
        long configValue = getConfigLongCached("observe.threshold.cost.");
        // Long.MIN_VALUE means no property was found, so the instance setting (default -1)
        // applies; a property of -1 switches the threshold off for that number even if the caller
        // set one.
        return configValue != Long.MIN_VALUE ? configValue : costThreshold;
    }

    /**
     * 获取有效的数据量阈值（优先从配置读取）
     */
    private long getEffectiveDataCountThreshold() {
        long configValue = getConfigLongCached("observe.threshold.dataCount.");
        return configValue != Long.MIN_VALUE ? configValue : dataCountThreshold;
    }

    /**
     * 获取有效的度量值阈值（优先从配置读取）
     */
    private double getEffectiveValueThreshold() {
        double configValue = getConfigDoubleCached("observe.threshold.value.");
        // NaN from the lookup means not configured, so a property whose text parses to NaN also
        // falls back to the instance value.
        return !Double.isNaN(configValue) ? configValue : valueThreshold;
    }

    /**
     * 带缓存的 long 配置读取
     */
    private long getConfigLongCached(String keyPrefix) {
        // Without a number there is no key to look up, so the instance's own threshold applies.
        if (this.number == null || this.number.isEmpty()) {
            return Long.MIN_VALUE;
        }

        // 从缓存读取
        String cacheKey = keyPrefix + this.number;
        ConfigCacheEntry entry = CONFIG_CACHE.get(cacheKey);
        long now = System.currentTimeMillis();
        // Misses are cached too, as Long.MIN_VALUE, so an unconfigured number does not re-read
        // properties for 60 seconds.
        if (entry != null && (now - entry.timestamp) < CONFIG_CACHE_TTL_MS) {
            return entry.longValue;
        }

        // 缓存未命中，读取配置并写入缓存
        long value = getConfigLong(keyPrefix);
        CONFIG_CACHE.put(cacheKey, new ConfigCacheEntry(value, Double.NaN, now));

        // 缓存上限防护
        if (CONFIG_CACHE.size() > MAX_CONFIG_CACHE_SIZE) {
            // Clearing the whole map only forces re-reads; lookup results stay the same.
            CONFIG_CACHE.clear();
        }

        return value;
    }

    /**
     * 带缓存的 double 配置读取
     */
    private double getConfigDoubleCached(String keyPrefix) {
        if (this.number == null || this.number.isEmpty()) {
            return Double.NaN;
        }

        // 从缓存读取
        String cacheKey = keyPrefix + this.number;
        ConfigCacheEntry entry = CONFIG_CACHE.get(cacheKey);
        long now = System.currentTimeMillis();
        if (entry != null && (now - entry.timestamp) < CONFIG_CACHE_TTL_MS) {
            return entry.doubleValue;
        }

        // 缓存未命中，读取配置并写入缓存
        double value = getConfigDouble(keyPrefix);
        CONFIG_CACHE.put(cacheKey, new ConfigCacheEntry(Long.MIN_VALUE, value, now));

        // 缓存上限防护
        if (CONFIG_CACHE.size() > MAX_CONFIG_CACHE_SIZE) {
            CONFIG_CACHE.clear();
        }

        return value;
    }

    /**
     * 从配置获取 long 值（支持层级匹配：后缀切割方式）
     * 从完整 number 开始，逐层去除最末段（按 _ 分隔），直到找到匹配的配置或无法再截断
     */
    private long getConfigLong(String keyPrefix) {
        String prefix = this.number;
        while (true) {
            // With prefix observe.threshold.cost. and number A_B_C, the lookup tries the key
            // ending A_B_C, then A_B, then A, and stops at the first value that parses.
            String value = System.getProperty(keyPrefix + prefix);
            if (value != null && !value.isEmpty()) {
                try {
                    return Long.parseLong(value);
                } catch (NumberFormatException ignored) {
                    // 值格式无效，继续向上层匹配
                }
            }

            // 去除最末段（按 _ 分隔），如 A_B_C -> A_B -> A
            int lastUnderscore = prefix.lastIndexOf('_');
            // An index of 0 or -1 ends the search, so a leading underscore is never stripped: the
            // number _X tries only _X.
            if (lastUnderscore <= 0) {
                return Long.MIN_VALUE;
            }
            prefix = prefix.substring(0, lastUnderscore);
        }
    }

    /**
     * 从配置获取 double 值（支持层级匹配：后缀切割方式）
     * 从完整 number 开始，逐层去除最末段（按 _ 分隔），直到找到匹配的配置或无法再截断
     */
    private double getConfigDouble(String keyPrefix) {
        String prefix = this.number;
        while (true) {
            String value = System.getProperty(keyPrefix + prefix);
            if (value != null && !value.isEmpty()) {
                try {
                    return Double.parseDouble(value);
                } catch (NumberFormatException ignored) {
                    // 值格式无效，继续向上层匹配
                }
            }

            // 去除最末段（按 _ 分隔），如 A_B_C -> A_B -> A
            int lastUnderscore = prefix.lastIndexOf('_');
            if (lastUnderscore <= 0) {
                return Double.NaN;
            }
            prefix = prefix.substring(0, lastUnderscore);
        }
    }

    /**
     * 关闭时把收集的指标和日志上报。
     */
    @Override
    public void close() {
        // 防止重复 close，避免重复上报导致指标膨胀
        if (closed) {
            return;
        }

        // 根据创建时间计算实际耗时
        if (startTime > 0) {
            // The elapsed time in milliseconds from construction to the first close.
            this.cost = System.currentTimeMillis() - startTime;
        }

        // 标记已关闭，后续重复调用直接返回
        this.closed = true;

        // The record still passes the helper's enable, memory and rate-limit gates, so one that
        // meets its threshold can still be dropped.
        if (logThreshold()) {
            MetricsLogServiceHelper.record(this);
        }
    }
}
