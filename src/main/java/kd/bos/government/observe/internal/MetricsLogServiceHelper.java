/*
 * Collects business operation records and metric values on the caller's thread and passes each
 * through three gates: a per-tenant enable switch, a heap-usage check and a per-tenant one-second
 * rate limit. Messages that pass get a MetricsLogObject stamped from the RequestContext, with a
 * bounded number and bounded labels. They are then put into a fixed ring buffer without blocking.
 * Two daemon dispatcher threads claim sequences by CAS, serialize each message to JSON once, and
 * send it to the bizlog topic; metric messages also go to the bizmetrics topic. A closed gate, a
 * full ring, oversized JSON or a failed send each drop the message rather than block the caller.
 */
package kd.bos.government.observe.internal;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.government.observe.kafka.KafkaSender;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MetricsLogServiceHelper {

    protected static final Log logger = LogFactory.getLog(MetricsLogServiceHelper.class);

    // ==================== 常量定义 ====================

    // Kafka Topic 名称
    private static final String TOPIC_BIZLOG = Instance.getClusterName() + "-bizlog";
    /**
     * Both topic names are fixed at class load from the cluster name, so a cluster named prod
     * writes to prod-bizlog and prod-bizmetrics; a later change of cluster name is not picked up.
     */
    private static final String TOPIC_BIZMETRICS = Instance.getClusterName() + "-bizmetrics";

    // 是否启用Key
    private static final String KEY_ENABLE = "bizMetrics.enable";

    // isEnable() 配置缓存，避免每次调用都进行 System.getProperty 操作
    // 缓存 TTL: 5000ms（5 秒）
    private static final ConcurrentHashMap<String, CacheEntry> ENABLE_CACHE = new ConcurrentHashMap<>();
    /**
     * A cached verdict younger than this is reused, so a change to the enable property takes
     * effect within about five seconds for each tenant.
     */
    private static final long CACHE_TTL_MS = 5000;

    // isEnable() 缓存上限，防止极端多租户场景下占用过多堆内存
    private static final int MAX_CACHE_SIZE = 10000;

    // 限流 Key（按租户，每秒最大请求数）
    private static final String KEY_RATE_LIMIT = "bizMetrics.rateLimit";

    // 默认每租户每秒最大 10000 条，超限自动丢弃
    private static final int DEFAULT_RATE_LIMIT = 10000;

    // 每租户限流计数
    // 使用固定窗口：窗口起始时间 + 当前计数，窗口过期后自动重置
    private static final ConcurrentHashMap<String, RateLimitEntry> RATE_LIMIT_MAP = new ConcurrentHashMap<>();

    // 限流 Map 上限，防止极端多租户场景下占用过多堆内存
    private static final int MAX_RATE_LIMIT_SIZE = 10000;

    // 日志最小输出间隔
    private static final long RATE_LIMIT_LOG_INTERVAL_MS = 10000;
    /**
     * Shared by all tenants, so at most one rate-limit warning is written per ten seconds no
     * matter how many tenants are throttled.
     */
    private static final AtomicLong lastRateLimitLogTime = new AtomicLong(0);

    /**
     * 全局内存阈值 Key。
     * 当 JVM 堆内存使用率达到此阈值时，暂停全部指标上报。
     * 默认 0.85（85%）。
     */
    private static final String KEY_MEMORY_THRESHOLD = "bizMetrics.memoryThreshold";
    private static final double DEFAULT_MEMORY_THRESHOLD = 0.85;

    /**
     * 内存检查快照，用缓存减少 Runtime API 的调用频率。
     * 缓存 TTL: 2000ms（2 秒）。
     */
    private static volatile long lastMemoryCheckTime = 0;
    /**
     * The cached verdict is reused for two seconds, so a change in heap usage or in the threshold
     * property shows up only at the next refresh.
     */
    private static volatile boolean lastMemoryOverloaded = false;
    private static final long MEMORY_CHECK_INTERVAL_MS = 2000;

    // ==================== 边界值常量 ====================

    /**
     * Labels map 最大条目数。超出时截断，防止海量 label 撑爆堆内存或 Kafka 消息。
     */
    private static final int MAX_LABELS_SIZE = 20;

    /**
     * Labels map 中单个 key 的最大长度。超出时截断。
     */
    private static final int MAX_LABEL_KEY_LENGTH = 50;

    /**
     * Labels map 中单个 value 的最大长度。超出时截断。
     */
    private static final int MAX_LABEL_VALUE_LENGTH = 1024;

    /**
     * number 字段最大长度。超出时截断，防止超长 number 导致 Kafka 消息膨胀。
     */
    private static final int MAX_NUMBER_LENGTH = 256;

    // ==================== 异步发送常量 ====================

    /**
     * RingBuffer 容量默认值。实际容量向上取整为 2 的幂，以便使用位运算取模。
     * 可通过 JVM 参数 -DbizMetrics.ringCapacity 覆盖。
     */
    private static final int DEFAULT_RING_CAPACITY = 8192;

    /**
     * Sequence numbers map to slots by masking: with 8192 slots, sequence 8195 lands in slot 8195
     * & 8191 = 3. WRITE_SEQ counts claimed writes and READ_SEQ counts claimed reads; both only
     * grow, and their difference is the number of occupied slots.
     */
    private static final int RING_CAPACITY;
    private static final int RING_MASK;
    private static final AtomicReferenceArray<AsyncMessage> RING_BUFFER;
    private static final AtomicLong WRITE_SEQ = new AtomicLong(0);
    private static final AtomicLong READ_SEQ = new AtomicLong(0);

    /**
     * Throttles the ring-full warning the same way lastRateLimitLogTime throttles the rate-limit
     * warning.
     */
    private static final AtomicLong lastRingFullLogTime = new AtomicLong(0);
    private static final long RING_FULL_LOG_INTERVAL_MS = 10000;

    /**
     * 分发线程数，消费 RingBuffer 中的指标消息并写入 Kafka。
     */
    private static final int DISPATCHER_THREADS = 2;

    private static final ExecutorService DISPATCHER_POOL;
    /**
     * Checked once per dispatcher iteration; after stop() sets it false, each thread leaves its
     * loop after the current message, and the class has no method that sets it true again.
     */
    private static volatile boolean running = true;

    static {
        // 初始化 RingBuffer，确保容量为 2 的幂
        RING_CAPACITY = nextPowerOfTwo(getRingCapacity());
        // getRingCapacity reads KEY_RING_CAPACITY, which is declared further down; this works only
        // because that key is a compile-time constant and is inlined, so it must stay a final
        // String literal.
        RING_MASK = RING_CAPACITY - 1;
        RING_BUFFER = new AtomicReferenceArray<>(RING_CAPACITY);

        // 自定义 ThreadFactory，设置 daemon=true，防止阻止 JVM 关闭
        ThreadFactory factory = new ThreadFactory() {
            private final AtomicLong seq = new AtomicLong(0);

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "observe-metrics-dispatcher-" + seq.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        };
        // Each of the two threads runs a dispatchLoop that does not return while running is true,
        // so the pool has no idle thread for other work.
        DISPATCHER_POOL = Executors.newFixedThreadPool(DISPATCHER_THREADS, factory);

        // 启动 dispatcher 线程，CAS 竞争式消费 RingBuffer
        for (int i = 0; i < DISPATCHER_THREADS; i++) {
            // The dispatchers start at class initialisation, so they run as soon as this class is
            // first used, even when reporting is disabled.
            DISPATCHER_POOL.execute(MetricsLogServiceHelper::dispatchLoop);
        }
    }

    // ==================== 公共方法 ====================

    public static void record(ObserveRecordImpl record) {
        if (record == null) {
            return;
        }

        // No threshold is checked here; ObserveRecordImpl.close calls logThreshold before it calls
        // this method.
        record(record.getApp(), record.getForm(), record.getNumber(), record.getBizDate(), record.getLabels(),
                record.getDataCount(), record.getCost());
    }

    public static void metrics(ObserveRecordImpl record) {
        // Unlike the record overload, this one applies the value threshold itself, so a value
        // below the configured or set threshold is dropped before any gate runs.
        if (record == null || !record.metricsThreshold()) {
            return;
        }

        metrics(record.getNumber(), record.getBizDate(), record.getLabels(), record.getValue());
    }

    /**
     * 业务操作记录上报
     *
     * @param app       应用编码
     * @param form      BOS编码
     * @param number    业务编码，表示特性
     * @param bizDate   业务日期
     * @param labels    标签
     * @param dataCount 数据量
     * @param cost      耗时(ms)
     */
    public static void record(String app, String form, String number, Date bizDate,
                              Map<String, String> labels, long dataCount, long cost) {
        // The gates run cheapest first: the cached enable flag, then the cached heap verdict, then
        // the rate counter. The counter is incremented before the number check below, so a call
        // with an empty number still uses one slot of the tenant's per-second quota.
        if (!isEnable()) {
            return;
        }
        // 全局内存检查：超阈值暂停上报
        if (isMemoryOverloaded()) {
            return;
        }
        // 限流检查：按租户维度窗口计数，超限自动丢弃
        if (isRateLimited()) {
            return;
        }

        try {
            if (number == null || number.isEmpty()) {
                logger.warn("record: number is null or empty, skip.");
                return;
            }

            // buildBizLogObject returns null when RequestContext.get() gives null, and the record
            // is then dropped without being enqueued.
            MetricsLogObject bizLog = buildBizLogObject(number, bizDate, labels);
            if (bizLog == null) {
                return;
            }

            // app, form, dataCount and cost are set after construction; the metrics overload sets
            // only value, so on metric messages these fields keep what the constructor gave.
            bizLog.setApp(app);
            bizLog.setForm(form);
            bizLog.setDataCount(dataCount);
            bizLog.setCost(cost);

            // false marks an operation record, which the dispatcher sends only to the bizlog
            // topic.
            enqueueAsync(new AsyncMessage(bizLog, false));
        } catch (Exception e) {
            // Failures in building or enqueueing are logged and swallowed, so reporting never
            // throws into the business caller.
            logger.error("record failed, number=" + number, e);
        }
    }

    /**
     * 指标度量上报
     *
     * @param number  业务编码，表示特性
     * @param bizDate 业务日期
     * @param labels  标签
     * @param value   度量值
     */
    public static void metrics(String number, Date bizDate, Map<String, String> labels, double value) {
        // The gate order and quota accounting are the same as in record, and metrics share each
        // tenant's per-second quota with operation records.
        if (!isEnable()) {
            return;
        }
        // 全局内存检查：超阈值暂停上报
        if (isMemoryOverloaded()) {
            return;
        }
        // 限流检查：按租户维度窗口计数，超限自动丢弃
        if (isRateLimited()) {
            return;
        }

        try {
            if (number == null || number.isEmpty()) {
                logger.warn("metrics: number is null or empty, skip.");
                return;
            }

            MetricsLogObject bizLog = buildBizLogObject(number, bizDate, labels);
            if (bizLog == null) {
                return;
            }

            bizLog.setValue(value);

            // true makes the dispatcher send this message to bizmetrics as well as bizlog.
            enqueueAsync(new AsyncMessage(bizLog, true));
        } catch (Exception e) {
            logger.error("metrics failed, number=" + number, e);
        }
    }

    // ==================== 内部方法 ====================

    /**
     * 判断是否启用指标上报功能
     * <p>从系统属性中读取配置，支持租户级别的配置覆盖。
     * 使用缓存机制减少重复配置读取的性能开销。
     *
     * @return true表示启用，false表示禁用
     */
    public static boolean isEnable() {
        try {
            RequestContext requestContext = RequestContext.get();
            if (requestContext == null) {
                return false;
            }

            // 构建缓存键
            String tenantId = requestContext.getTenantId();
            // The key is tenantId_bizMetrics.enable, or _bizMetrics.enable when there is no tenant
            // id. The same string is the system property name, so a tenant property overrides the
            // global bizMetrics.enable below.
            String cacheKey = (tenantId != null ? tenantId : "") + "_" + KEY_ENABLE;

            // 检查缓存
            CacheEntry entry = ENABLE_CACHE.get(cacheKey);
            long now = System.currentTimeMillis();
            // A cached verdict is reused while it is under 5000 ms old: an entry stored at t=1000
            // serves calls up to t=5999.
            if (entry != null && (now - entry.timestamp) < CACHE_TTL_MS) {
                return entry.value;
            }

            // 缓存不存在或已过期，重新读取配置
            String bizMetrics = System.getProperty(cacheKey, System.getProperty(KEY_ENABLE));

            // Only the exact lowercase text true enables reporting; TRUE, 1, or a missing property
            // all mean disabled.
            boolean enabled = Boolean.TRUE.toString().equals(bizMetrics);
            ENABLE_CACHE.put(cacheKey, new CacheEntry(enabled, now));

            // 缓存上限防护，防止极端多租户场景下内存无限增长
            if (ENABLE_CACHE.size() > MAX_CACHE_SIZE) {
                // Clearing the whole map instead of evicting only forces one property re-read per
                // tenant; no verdict changes.
                ENABLE_CACHE.clear();
            }

            return enabled;
        } catch (Exception e) {
            logger.error("isEnable check failed", e);
            // An exception disables reporting for this one call.
            return false;
        }
    }

    /**
     * ENABLE 缓存条目
     * <p>包含配置值和缓存时间戳，用于判断缓存是否过期。
     */
    private static class CacheEntry {
        /**
         * The fields are final, so a reader never sees a value paired with another entry's
         * timestamp.
         */
        final boolean value;
        final long timestamp;

        CacheEntry(boolean value, long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }
    }

    // ==================== 限流 ====================

    /**
     * 检查当前租户是否被限流。
     * <p>使用 1 秒固定窗口计数。超限时直接返回 true（丢弃消息），不阻塞。
     *
     * <h3>限流配置</h3>
     * <table border="1">
     *   <tr><th>参数</th><th>默认值</th><th>说明</th></tr>
     *   <tr><td>bizMetrics.rateLimit</td><td>10000</td><td>每租户每秒最大条数</td></tr>
     * </table>
     *
     * @return true 表示被限流（应丢弃），false 表示放行
     */
    private static boolean isRateLimited() {
        try {
            RequestContext ctx = RequestContext.get();
            // Calls without a tenant id share the single _default_ bucket.
            String tenantId = (ctx != null && ctx.getTenantId() != null) ? ctx.getTenantId() : "_default_";
            // The limit is read on every call, so a property change applies at once; a limit of 0
            // or less makes every call exceed it.
            int limit = getRateLimit();

            // computeIfAbsent creates at most one entry per tenant, even when first calls arrive
            // concurrently.
            RateLimitEntry entry = RATE_LIMIT_MAP.computeIfAbsent(tenantId, k -> new RateLimitEntry());

            // 限流 Map 上限防护
            if (RATE_LIMIT_MAP.size() > MAX_RATE_LIMIT_SIZE) {
                // Clearing drops every tenant's window, and each tenant starts a fresh window on
                // its next call; the entry already fetched is still used for this call.
                RATE_LIMIT_MAP.clear();
            }

            long now = System.currentTimeMillis();

            // Locking the entry keeps one tenant's reset and increment consistent, while different
            // tenants do not contend.
            synchronized (entry) {
                // 窗口已过期，重置
                if (now - entry.windowStart >= 1000) {
                    entry.windowStart = now;
                    entry.count = 0;
                }

                entry.count++;

                if (entry.count > limit) {
                    logRateLimitThrottled(tenantId, limit);
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            // 限流检查异常时放行，不影响业务
            return false;
        }
    }

    private static int getRateLimit() {
        try {
            String val = System.getProperty(KEY_RATE_LIMIT);
            if (val == null || val.isEmpty()) {
                return DEFAULT_RATE_LIMIT;
            }
            // A non-numeric value falls back to the default, but a zero or negative value is
            // returned unchanged.
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return DEFAULT_RATE_LIMIT;
        }
    }

    private static void logRateLimitThrottled(String tenantId, int limit) {
        long now = System.currentTimeMillis();
        long last = lastRateLimitLogTime.get();
        if (now - last < RATE_LIMIT_LOG_INTERVAL_MS) {
            return;
        }
        // Several threads may pass the interval check together; the CAS lets only one of them
        // write the warning.
        if (lastRateLimitLogTime.compareAndSet(last, now)) {
            logger.warn("Rate limited for tenant=" + tenantId + ", limit=" + limit + "/s");
        }
    }

    /**
     * 限流条目：1秒固定窗口
     */
    private static class RateLimitEntry {
        long windowStart;
        int count;

        RateLimitEntry() {
            // The first window starts when the entry is created, which happens on the tenant's
            // first call.
            this.windowStart = System.currentTimeMillis();
            this.count = 0;
        }
    }

    // ==================== 内存阈值控制 ====================

    /**
     * 检查全局内存使用率是否超阈值。
     * <p>使用快照缓存，2 秒刷新一次，避免每次调用都执行 Runtime API。
     * <p>此方法仅读取堆内存使用率，不触发 GC。
     *
     * <h3>运维配置</h3>
     * <table border="1">
     *   <tr><th>参数</th><th>默认值</th><th>说明</th></tr>
     *   <tr><td>bizMetrics.memoryThreshold</td><td>0.85</td><td>内存使用率上限，范围 (0, 1]</td></tr>
     * </table>
     *
     * @return true 表示内存已满载，应暂停上报；false 表示正常
     */
    private static boolean isMemoryOverloaded() {
        long now = System.currentTimeMillis();
        // Properties and the Runtime API are consulted at most every two seconds; between
        // refreshes every caller gets the last verdict.
        if (now - lastMemoryCheckTime < MEMORY_CHECK_INTERVAL_MS) {
            return lastMemoryOverloaded;
        }

        try {
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            // Usage is the heap the JVM currently holds minus its free part, divided by the
            // maximum heap: 3.5 GB used of a 4 GB maximum gives 0.875, which meets the default
            // 0.85 and suspends reporting.
            long usedMemory = runtime.totalMemory() - runtime.freeMemory();
            double usage = (double) usedMemory / maxMemory;
            double threshold = getMemoryThreshold();

            boolean overloaded = usage >= threshold;
            lastMemoryOverloaded = overloaded;
            // The time is stored only after a successful check, so an exception keeps the old
            // snapshot and the next call tries again.
            lastMemoryCheckTime = now;

            if (overloaded) {
                // The warning is written on each refresh that finds the heap over the limit, so it
                // appears about once every two seconds while the heap stays over the limit.
                logger.warn("Memory overloaded, usage=" + String.format("%.1f%%", usage * 100)
                        + ", threshold=" + String.format("%.0f%%", threshold * 100)
                        + ", metrics collection suspended.");
            }

            return overloaded;
        } catch (Exception e) {
            // 内存检查异常时放行，不影响业务
            return false;
        }
    }

    private static double getMemoryThreshold() {
        try {
            String val = System.getProperty(KEY_MEMORY_THRESHOLD);
            if (val == null || val.isEmpty()) {
                return DEFAULT_MEMORY_THRESHOLD;
            }

            double v = Double.parseDouble(val);
            // 取值须在 (0, 1] 内，NaN 也回退默认值
            if (!(v > 0.0) || !(v <= 1.0)) {
                return DEFAULT_MEMORY_THRESHOLD;
            }
            return v;
        } catch (NumberFormatException e) {
            return DEFAULT_MEMORY_THRESHOLD;
        }
    }

    // ==================== 异步队列（RingBuffer） ====================

    /**
     * 入队消息。非阻塞写入 RingBuffer，由 dispatcher 线程最终写入 Kafka。
     *
     * @param msg 异步消息
     */
    private static void enqueueAsync(AsyncMessage msg) {
        // Lock-free claim for many producers: read both sequences, reject the message if the ring
        // is full, then CAS WRITE_SEQ to own slot writePos & RING_MASK.
        long writePos = WRITE_SEQ.get();
        long readPos = READ_SEQ.get();

        // 容量上限检查：WRITE_SEQ - READ_SEQ < RING_CAPACITY
        if (writePos - readPos >= RING_CAPACITY) {
            long now = System.currentTimeMillis();
            long last = lastRingFullLogTime.get();
            // Both the interval check and the CAS must succeed, so at most one ring-full warning
            // is written per ten seconds.
            if (now - last >= RING_FULL_LOG_INTERVAL_MS && lastRingFullLogTime.compareAndSet(last, now)) {
                logger.warn("Ring buffer full, capacity=" + RING_CAPACITY
                        + ", message dropped, number=" + msg.bizLog.getFnumber());
            }
            return;
        }

        if (WRITE_SEQ.compareAndSet(writePos, writePos + 1)) {
            // The slot is filled only after the sequence is published, so a dispatcher can see the
            // sequence while the slot is still null; dispatchLoop waits for that case.
            RING_BUFFER.set((int) (writePos & RING_MASK), msg);
        } else {
            // Another writer took this sequence first; try again with the next one.
            enqueueAsync(msg);
        }
    }

    /**
     * 分发线程主循环。CAS 竞争式消费 RingBuffer 中的异步消息，序列化为 JSON 后写入 Kafka。
     * 无数据时 park 1ms 后重试，避免忙等待占用 CPU。
     */
    private static void dispatchLoop() {
        while (running) {
            try {
                long readPos = READ_SEQ.get();
                long writePos = WRITE_SEQ.get();
                // readPos >= writePos means every claimed write has already been claimed by a
                // reader.
                if (readPos >= writePos) {
                    // 队列为空，短暂 park 避免忙等待
                    LockSupport.parkNanos(1_000_000L); // 1ms
                    continue;
                }

                // Claiming the read sequence by CAS hands each sequence to exactly one of the
                // dispatcher threads.
                if (!READ_SEQ.compareAndSet(readPos, readPos + 1)) {
                    // CAS 失败，其他 dispatcher 已消费，立即重试
                    continue;
                }

                int idx = (int) (readPos & RING_MASK);
                // getAndSet takes the message and empties the slot in one step, so the same
                // message is never read again on the next lap of the ring.
                AsyncMessage msg = RING_BUFFER.getAndSet(idx, null);
                // A null slot means a writer has claimed this sequence but not yet stored its
                // message. The sequence has already been consumed by the CAS above, so wait for it.
                while (msg == null) {
                    LockSupport.parkNanos(1_000L);
                    msg = RING_BUFFER.getAndSet(idx, null);
                }

                // 序列化失败（JSON 过大或异常）时跳过该消息，不终止整个 dispatcher 线程
                String jsonString = toJsonStringSafe(msg.bizLog);
                if (jsonString == null) {
                    continue;
                }

                // 根据 isMetrics 标识写入 Kafka，复用预序列化 JSON
                if (msg.isMetrics) {
                    offerWithRetry(TOPIC_BIZMETRICS, jsonString);
                }

                // 业务日志 Topic 始终写入
                offerWithRetry(TOPIC_BIZLOG, jsonString);
            } catch (Exception e) {
                // Any exception is logged and the loop goes on, so one bad message does not end
                // the thread.
                logger.error("dispatchLoop error", e);
            }
        }
    }

    /**
     * 停止分发线程。
     */
    public static void stop() {
        // This stops only the dispatcher loops. Messages still in the ring are not sent, and later
        // enqueues keep filling the ring until it is full and drops messages.
        running = false;
    }

    // ==================== 重试 ====================

    private static final int MAX_KAFKA_RETRIES = 1;

    /**
     * 带重试的 Kafka 发送。仅重试 1 次，失败后丢弃，避免阻塞 dispatcher 线程。
     *
     * @param topic Kafka Topic
     * @param jsonString 预序列化的 JSON 字符串，复用给双 Topic
     */
    private static void offerWithRetry(String topic, String jsonString) {
        // attempt runs from 0 to 1: a failed first send waits 50 ms and retries, and a failed
        // second send is logged and dropped for this topic only. A bizmetrics failure still lets
        // the bizlog send go ahead.
        int attempt = 0;
        while (attempt <= MAX_KAFKA_RETRIES) {
            try {
                KafkaSender.send(topic, jsonString);
                return;
            } catch (Exception e) {
                if (attempt < MAX_KAFKA_RETRIES) {
                    LockSupport.parkNanos(50_000_000L); // 50ms
                } else {
                    logger.error("Kafka offer failed after " + (MAX_KAFKA_RETRIES + 1)
                            + " attempts, topic=" + topic + ", dropped.", e);
                }
            }
            attempt++;
        }
    }

    // ==================== 内部构造方法 ====================

    /**
     * 标签校验，并构建 MetricsLogObject 的通用方法。
     *
     * @param number  业务编码，表示特性
     * @param bizDate 业务日期
     * @param labels  标签
     * @return 构建后的 MetricsLogObject，如果请求上下文信息为空则返回null
     */
    private static MetricsLogObject buildBizLogObject(String number, Date bizDate, Map<String, String> labels) {
        // A missing context leaves no tenant or account to stamp, so the message is dropped.
        RequestContext requestContext = RequestContext.get();
        if (requestContext == null) {
            logger.warn("RequestContext is null, skip metrics collection. number=" + number);
            return null;
        }

        // 校验 number 长度，防止超长字符串导致 Kafka 消息膨胀
        if (number.length() > MAX_NUMBER_LENGTH) {
            logger.warn("number: " + number + " truncated"
                    + ", original length=" + number.length()
                    + ", limit=" + MAX_NUMBER_LENGTH);
            // Only the first 256 characters are kept, so a 300-character number becomes its first
            // 256 characters.
            number = number.substring(0, MAX_NUMBER_LENGTH);
        }

        // bizDate 为空时使用当前时间
        Date logDate = bizDate != null ? bizDate : new Date();

        // Tenant, account and trace id come from the caller's RequestContext, and cluster,
        // instance and app name come from Instance. All are read here on the caller's thread,
        // before the message passes to a dispatcher; record and metrics then fill their own fields
        // through setters.
        return new MetricsLogObject(
                requestContext.getTenantId(),
                requestContext.getAccountId(),
                null,
                null,
                number,
                Instance.getClusterName(),
                Instance.getInstanceId(),
                Instance.getAppName(),
                logDate,
                sanitizeLabels(labels),
                requestContext.getTraceId(),
                0d, 0L, 0L);
    }

    /**
     * 对 labels map 进行边界校验和截断。
     * <p>防护场景：调用方通过海量 label 撑爆堆内存或 Kafka 消息大小限制。
     *
     * <h3>限制规则</h3>
     * <table border="1">
     *   <tr><th>限制项</th><th>上限</th><th>说明</th></tr>
     *   <tr><td>label 条目数</td><td>{@link #MAX_LABELS_SIZE}</td><td>超出时截断前 N 条</td></tr>
     *   <tr><td>单个 key 长度</td><td>{@link #MAX_LABEL_KEY_LENGTH}</td><td>超长 key 截断</td></tr>
     *   <tr><td>单个 value 长度</td><td>{@link #MAX_LABEL_VALUE_LENGTH}</td><td>超长 value 截断</td></tr>
     * </table>
     *
     * @param labels 原始标签 map，允许为 null
     * @return 校验截断后的新标签 map，null 或空输入原样返回
     */
    private static Map<String, String> sanitizeLabels(Map<String, String> labels) {
        // Null or empty input is returned as it is, without a copy.
        if (labels == null || labels.isEmpty()) {
            return labels;
        }

        boolean truncated = false;
        // LinkedHashMap keeps the input's iteration order, so the kept entries are the first 20
        // that the input map yields.
        Map<String, String> result = new LinkedHashMap<>();
        int count = 0;

        for (Map.Entry<String, String> entry : labels.entrySet()) {
            // The loop stops before the 21st entry: 25 labels keep the first 20 and set truncated.
            if (count >= MAX_LABELS_SIZE) {
                truncated = true;
                break;
            }

            String key = entry.getKey();
            String val = entry.getValue();

            // Keys longer than 50 characters are cut. Two keys that share their first 50
            // characters then map to one key, and the later value replaces the earlier one while
            // both still count toward the 20.
            if (key != null && key.length() > MAX_LABEL_KEY_LENGTH) {
                key = key.substring(0, MAX_LABEL_KEY_LENGTH);
                truncated = true;
            }

            if (val != null && val.length() > MAX_LABEL_VALUE_LENGTH) {
                val = val.substring(0, MAX_LABEL_VALUE_LENGTH);
                truncated = true;
            }

            // Null keys and values are copied unchanged.
            result.put(key, val);
            count++;
        }

        if (truncated) {
            logger.warn("Labels truncated: original size=" + labels.size()
                    + ", maxEntries=" + MAX_LABELS_SIZE
                    + ", maxKeyLen=" + MAX_LABEL_KEY_LENGTH
                    + ", maxValueLen=" + MAX_LABEL_VALUE_LENGTH);
        }

        return result;
    }

    // ==================== 内部辅助类 ====================

    /**
     * 异步消息载体。包含待写入 Kafka 的 MetricsLogObject 和是否为度量消息的标识。
     * <p>序列化由 dispatcher 线程异步完成。
     */
    private static class AsyncMessage {
        final MetricsLogObject bizLog;
        final boolean isMetrics;

        AsyncMessage(MetricsLogObject bizLog, boolean isMetrics) {
            this.bizLog = bizLog;
            this.isMetrics = isMetrics;
        }
    }

    // ==================== 异步队列配置 ====================

    private static int nextPowerOfTwo(int val) {
        // The highest set bit of val-1 is smeared into every lower bit, then one is added. For
        // 5000, n is 4999, which smears to 8191, giving 8192; 8192 stays 8192 because 8191 is
        // already all ones. A val of 0 gives n -1 and returns 1, and anything above 2^30 is capped
        // at 1073741824.
        int n = val - 1;
        n |= n >>> 1;
        n |= n >>> 2;
        n |= n >>> 4;
        n |= n >>> 8;
        n |= n >>> 16;
        return (n < 0) ? 1 : (n >= 1073741824) ? 1073741824 : n + 1;
    }

    private static int getRingCapacity() {
        try {
            String val = System.getProperty(KEY_RING_CAPACITY);
            if (val == null || val.isEmpty()) {
                return DEFAULT_RING_CAPACITY;
            }
            int v = Integer.parseInt(val);
            // Zero or negative values fall back to 8192; a positive value is rounded up to a power
            // of two by the caller.
            return v <= 0 ? DEFAULT_RING_CAPACITY : v;
        } catch (NumberFormatException e) {
            return DEFAULT_RING_CAPACITY;
        }
    }

    /** RingBuffer 容量配置 Key */
    private static final String KEY_RING_CAPACITY = "bizMetrics.ringCapacity";

    // ==================== JSON 防护 ====================

    /**
     * 最大允许的单条 JSON 消息字符长度（64K），超出则丢弃。
     */
    private static final int MAX_JSON_BYTES = 65536;

    /**
     * 安全的 JSON 序列化。过大消息直接跳过，不发送到 Kafka。
     *
     * @param bizLog 待序列化的指标对象
     * @return JSON 字符串，过大或序列化失败时返回 null
     */
    private static String toJsonStringSafe(MetricsLogObject bizLog) {
        try {
            // Length is counted in characters of the JSON string, not in encoded bytes.
            String json = JSONObject.toJSONString(bizLog);
            if (json != null && json.length() > MAX_JSON_BYTES) {
                logger.warn("JSON message too large, length=" + json.length()
                        + ", limit=" + MAX_JSON_BYTES
                        + ", number=" + bizLog.getFnumber()
                        + ", dropped.");
                // null makes the dispatcher skip the message, so an oversized message reaches
                // neither topic.
                return null;
            }
            return json;
        } catch (Exception e) {
            logger.error("JSON serialization failed", e);
            return null;
        }
    }
}
