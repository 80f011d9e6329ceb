/*
 * Sends feature-operation events and script data through two separate Kafka producers, both built
 * from system properties with acks 0 and no retries. record fills in the tenant's instance number
 * and drops any event whose eventCode_instanceNumber key was accepted within the interval, or any
 * new key once the key map is full. It then serialises four fields to JSON by hand.
 * _reportScriptData forwards a caller-supplied JSON string after length and rate checks. A failed
 * send clears a shared active flag, which blocks later sends until a daemon timer's partitionsFor
 * probe succeeds; the same timer evicts expired event keys and hourly empties the cached instance
 * numbers.
 */
package kd.bos.government.featureopration;

import com.google.common.util.concurrent.RateLimiter;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.government.util.KafkaConfigUtil;
import kd.bos.kafka.KafkaInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Sends feature operation data and script data to kafka.
 */
public class KafkaCollectorImpl implements FeatureOperationDataCollector {

    private static final Log log = LogFactory.getLog(KafkaCollectorImpl.class);
    private static final String KEY_SCRIPT_DATA_KAFKA_URL = "script.data.collect.kafka.url";
    private static final String KEY_SCRIPT_DATA_KAFKA_U = "script.data.collect.kafka.user";
    private static final String KEY_SCRIPT_DATA_KAFKA_P = "script.data.collect.kafka.pwd";
    private static final String KEY_SCRIPT_DATA_KAFKA_AUTH = "script.data.collect.kafka.auth";
    private static final String KEY_SCRIPT_DATA_KAFKA_SASL_MECHANISM = "script.data.collect.kafka.saslmechanism";
    private static final String KEY_SCRIPT_DATA_KAFKA_SASL_PLAIN_MODULE = "script.data.collect.kafka.plainloginmodule";
    private static final String KEY_SCRIPT_DATA_KAFKA_TOPIC = "script.data.collect.kafka.topic";
    private static String scriptTopic = System.getProperty(KEY_SCRIPT_DATA_KAFKA_TOPIC, "bos_script");
    /**
     * Built once during class initialization and null when the script url property is empty, which
     * makes _reportScriptData return early. No observer rebuilds it later, so changes to the
     * script url, user or password keys are not picked up by this class.
     */
    private static KafkaProducer scriptProducer = getScriptProducer();
    private static final String KEY_KAFKA_URL = "feature.operation.data.collect.kafka.url";
    private static final String KEY_KAFKA_TOPIC = "feature.operation.data.collect.kafka.topic";
    private static final String KEY_KAFKA_US = "feature.operation.data.collect.kafka.user";
    private static final String KEY_KAFKA_PD = "feature.operation.data.collect.kafka.pwd";
    private static final String KEY_KAFKA_AUTH = "feature.operation.data.collect.kafka.auth";
    private static final String KEY_KAFKA_SASL_MECHANISM = "feature.operation.data.collect.kafka.saslmechanism";
    private static final String KEY_KAFKA_SASL_PLAIN_MODULE = "feature.operation.data.collect.kafka.plainloginmodule";
    private static final String KEY_INTARVAL = "feature.operation.data.collect.kafka.interval";
    private static final String KEY_MAP_MAXSIZE = "feature.operation.data.collect.kafka.map.max";
    private static final String KEY_CLEAN_PERIOD = "feature.operation.data.collect.kafka.clean.period";
    private static final String BLOCK_MS = "feature.operation.data.collect.kafka.maxblockms";
    private static final String REQUEST_TIMEOUT = "feature.operation.data.collect.kafka.requesttimeout";
    private static final String DELIVERY_TIMEOUT = "feature.operation.data.collect.kafka.deliverytimeout";
    /**
     * Maps eventCode_instanceNumber to the millisecond time of its last accepted event. isLimit
     * reads it, record writes it and the timer prunes it.
     */
    private static final Map<String, Long> eventReportTimeMap = new ConcurrentHashMap<>(1);
    /**
     * Stays null until initKafkaProducer finds a url, and is replaced whenever a watched feature
     * key changes.
     */
    private static volatile KafkaProducer<String, String> producer = null;
    /**
     * Both flags start true. A send callback that receives an exception sets its flag to false,
     * and only a successful probe in kafkaConnectDetect sets it back to true.
     */
    private static final AtomicBoolean kafkaActive = new AtomicBoolean(true);
    private static final AtomicBoolean kafkaActiveForScript = new AtomicBoolean(true);

    private static String topic;
    /**
     * Caches instance codes under tenantId_accountId keys; the timer empties it once more than an
     * hour has passed since the last clear.
     */
    private static Map<String, String> instanceNumberMap = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so the first timer run already counts as over an hour and stamps the current
     * time.
     */
    private static long lastClearTime_instanceMap = 0;
    private static Class<?> licenseHelperClass;

    /**
     * An instance field allowing 10000 permits per second, so each collector object has its own
     * budget for script sends.
     */
    RateLimiter rateLimiter = RateLimiter.create(10000);

    static {
        try {
            // Loaded first inside the try, so if the class cannot be found, the topic, the
            // observers and the first producer build in this block are all skipped.
            licenseHelperClass = Class.forName("kd.bos.servicehelper.license.LicenseServiceHelper");
            topic = System.getProperty(KEY_KAFKA_TOPIC, "feature_operation");
            // Any change to the url, topic, user or password keys rebuilds the feature producer.
            // The topic observer re-reads the topic before rebuilding so that sends and probes use
            // the new name.
            ConfigurationUtil.observeChange(KEY_KAFKA_URL, (k, v) -> {
                initKafkaProducer();
            });
            ConfigurationUtil.observeChange(KEY_KAFKA_TOPIC, (k, v) -> {
                topic = System.getProperty(KEY_KAFKA_TOPIC, "feature_operation");
                initKafkaProducer();
            });
            ConfigurationUtil.observeChange(KEY_KAFKA_US, (k, v) -> {
                initKafkaProducer();
            });
            ConfigurationUtil.observeChange(KEY_KAFKA_PD, (k, v) -> {
                initKafkaProducer();
            });
            // Only the topic name is refreshed; the script producer object is kept.
            ConfigurationUtil.observeChange(KEY_SCRIPT_DATA_KAFKA_TOPIC, (k, v) -> {
                scriptTopic = System.getProperty(KEY_SCRIPT_DATA_KAFKA_TOPIC, "bos_script");
            });
            initKafkaProducer();
        } catch (Exception e) {
            log.warn("Error observing configuration changes", e);
        }

        TimerTask task = new TimerTask() {
            public void run() {
                try {
                    kafkaConnectDetect();
                    cleanExpiredEvents();
                    if (System.currentTimeMillis() - lastClearTime_instanceMap > 3600000) {
                        instanceNumberMap.clear();
                        lastClearTime_instanceMap = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    log.warn("Error TimerTask:", e);
                }
            }
        };
        // Runs on a daemon thread, so it does not keep the JVM alive. The first run is after 1 s,
        // then every periodMin minutes, which with the default of 1 is every 60000 ms. A period of
        // 0 or less makes Timer.schedule throw, which fails class initialization.
        Timer timer = new Timer("KafkaCollectorImpl-Daemon", true);
        int periodMin = Integer.parseInt(System.getProperty(KEY_CLEAN_PERIOD, "1"));
        timer.schedule(task, 1000, 60000L * periodMin);
    }

    /**
     * Removing entries while iterating is allowed because ConcurrentHashMap iterators are weakly
     * consistent. The interval property is re-read for each entry, so a changed value applies on
     * the next run.
     */
    private static void cleanExpiredEvents() {
        long num = 0;
        for (Map.Entry<String, Long> entry : eventReportTimeMap.entrySet()) {
            // Example with the default interval of 3600000: an entry stamped at t=0 is removed by
            // a run at t=3600001, but not by one at t=3600000.
            if (System.currentTimeMillis() - entry.getValue() > Long.parseLong(System.getProperty(KEY_INTARVAL, "3600000"))) {
                num++;
                eventReportTimeMap.remove(entry.getKey());
            }
        }
        log.info(String.format("clean success, num: %s, currentsize: %s", num, eventReportTimeMap.size()));
    }

    /**
     * Probes each producer only while its flag is false. Either probe can fail without stopping
     * the other, since each has its own try.
     */
    private static void kafkaConnectDetect() {
        try {
            if (!kafkaActive.get()) {
                // partitionsFor needs broker metadata and blocks at most max.block.ms, so
                // returning normally means the cluster answered again.
                producer.partitionsFor(topic);
                kafkaActive.set(true);
            }
        } catch (Exception e) {
            log.warn("kafka Connect failed:", e);
        }
        log.info("kafkaActive: " + kafkaActive.get());
        try {
            if (!kafkaActiveForScript.get()) {
                scriptProducer.partitionsFor(scriptTopic);
                kafkaActiveForScript.set(true);
            }
        } catch (Exception e) {
            log.warn("kafka Connect failed:", e);
        }
        log.info("kafkaActiveForScript: " + kafkaActiveForScript.get());
    }

    /**
     * Guards run in order: active flag, producer and data, url property, then instance number.
     * Each failing guard just logs and returns, and any exception thrown later is caught, so a
     * caller is never interrupted.
     */
    @Override
    public void record(FeatureOperationData data) {
        log.debug("report: " + (data == null ? null : data.getEventCode()));
        try {
            if (!kafkaActive.get() || producer == null || data == null) {
                log.debug("kafka is not active");
                return;
            }
            if (StringUtils.isEmpty(System.getProperty(KEY_KAFKA_URL))) {
                log.debug("KEY_KAFKA_URL is empty");
                return;
            }
            String instanceNumber = getprodInstCode();
            if (StringUtils.isEmpty(instanceNumber)) {
                log.warn("instanceNumber is empty");
                return;
            }
            // A value already set by the caller is kept, and only the limit key uses the resolved
            // code.
            if (StringUtils.isEmpty(data.getInstanceNumber())) {
                data.setInstanceNumber(instanceNumber);
            }
            String eventCode = data.getEventCode();
            instanceNumber = data.getInstanceNumber();
            String limitKey = eventCode + "_" + instanceNumber;
            // The empty-eventCode check short-circuits, so isLimit is never consulted for a key
            // built from a missing code.
            if (StringUtils.isEmpty(eventCode) || isLimit(limitKey)) {
                log.debug("limitKey: " + limitKey);
                return;
            }
            // The timestamp is stored before the send, so the key is suppressed for the whole
            // interval even if the asynchronous send later fails.
            eventReportTimeMap.put(limitKey, System.currentTimeMillis());
            String dataJsonStr = toJson(data);
            ProducerRecord<String, String> producerRecord = new ProducerRecord<>(topic, dataJsonStr);

            // The send is asynchronous. The callback runs on the producer's I/O thread, and an
            // exception there disables all feature sends until the timer's probe succeeds.
            producer.send(producerRecord, (metadata, exception) -> {
                if (exception != null) {
                    kafkaActive.set(false);
                    log.warn("KafkaReporter error:", exception);
                }
            });
        } catch (Exception e) {
            log.warn("KafkaReporter error:", e);
        }
    }

    /**
     * Script sends share no dedup map with record. Null, empty or longer-than-5000-character
     * payloads are dropped, as is any call made when no permit is free at once; tryAcquire does
     * not wait.
     */
    @Override
    public void _reportScriptData(String jsonStr) {
        if (scriptProducer == null || !kafkaActiveForScript.get() || jsonStr == null) {
            log.info("scriptProducer is null");
            return;
        }
        if (StringUtils.isEmpty(jsonStr) || jsonStr.length() > 5000) {
            log.info("jsonStr is null or length > 5000");
            return;
        }
        if (StringUtils.isEmpty(System.getProperty(KEY_SCRIPT_DATA_KAFKA_URL))) {
            log.info(KEY_SCRIPT_DATA_KAFKA_URL + " is empty");
            return;
        }
        if (!rateLimiter.tryAcquire()) {
            log.info("rateLimit");
            return;
        }
        try {
            // No key is set, so the producer chooses the partition.
            ProducerRecord<Object, String> scriptRecord = new ProducerRecord<>(scriptTopic, jsonStr);
            scriptProducer.send(scriptRecord, (metadata, exception) -> {
                if (exception != null) {
                    kafkaActiveForScript.set(false);
                    log.warn("send error", exception);
                }
            });
        } catch (Exception e) {
            log.error("send error", e);
        }
    }

    /**
     * Reads the feature keys and builds a fresh producer. It is called at class load and by each
     * config observer.
     */
    private static void initKafkaProducer() {
        String url = System.getProperty(KEY_KAFKA_URL);
        // Returns without touching the field, so an existing producer keeps running when the url
        // is cleared.
        if (StringUtils.isEmpty(url)) {
            log.info("kafka url is empty");
            return;
        }
        String user = getEncrypterStr(System.getProperty(KEY_KAFKA_US));
        String pwd = getEncrypterStr(System.getProperty(KEY_KAFKA_PD));
        Properties properties = new Properties();
        properties.put("bootstrap.servers", url);
        properties.setProperty("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        properties.setProperty("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        // With acks 0 the producer does not wait for broker replies, so callback errors come from
        // the client side, such as metadata or delivery timeouts, not from broker rejections.
        properties.put("acks", "0");
        properties.put("retries", 0);

        //Block.ms 配置max.block.ms是生产者在KafkaProducer的send()方法中最大阻塞时间（以毫秒为单位）。
        //该配置也限制了生产者方法partitionsFor(String)最大阻塞时间。
        String maxBlockms = System.getProperty(BLOCK_MS, "500");
        String requestTimeout = System.getProperty(REQUEST_TIMEOUT, "500");
        // Kafka requires delivery.timeout.ms to be at least linger.ms plus request.timeout.ms. The
        // defaults of 500 and 500 with linger 0 meet that, but raising only the request timeout
        // would make the constructor throw.
        String deliveryTimeout = System.getProperty(DELIVERY_TIMEOUT, "500");
        properties.put("max.block.ms", maxBlockms);
        properties.put("request.timeout.ms", requestTimeout);
        properties.put("delivery.timeout.ms", deliveryTimeout);

        // SASL settings are added only when both decoded values are present; otherwise the
        // producer connects without authentication properties.
        if (user != null && pwd != null) {
            KafkaInfo kafkaInfo = new KafkaInfo();
            String config = System.getProperty(KEY_KAFKA_SASL_PLAIN_MODULE, "org.apache.kafka.common.security.plain.PlainLoginModule");
            // This produces a JAAS entry of the form module required username="u" password="p";
            // and a quote inside either value would end the string early.
            config += " required username=\"" + user + "\"" + " password=\"" + pwd + "\";";
            kafkaInfo.setSecurityProtocol(System.getProperty(KEY_KAFKA_AUTH, "SASL_PLAINTEXT"));
            kafkaInfo.setSaslMechanism(System.getProperty(KEY_KAFKA_SASL_MECHANISM, "PLAIN"));
            kafkaInfo.setSaslJaasConfig(config);
            KafkaConfigUtil.putAuthConfig(kafkaInfo, properties);
        }
        // Assigned last to the volatile field, so record never sees a producer whose properties
        // are still being filled in. The producer it replaces is closed.
        KafkaProducer<String, String> old = producer;
        producer = new KafkaProducer(properties);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Null passes through unchanged, which is what lets the callers skip SASL when a key is unset.
     */
    private static String getEncrypterStr(String str) {
        if (str != null) {
            str = Encrypters.decode(str);
        }
        return str;
    }

    /**
     * Two cases limit a key. The first is a known key whose last accepted time is newer than the
     * interval. The second is an unknown key when the map already holds at least the configured
     * maximum (default 10000). A known key older than the interval returns false, and record then
     * overwrites its timestamp.
     */
    private boolean isLimit(String limitKey) {
        if (eventReportTimeMap.containsKey(limitKey)) {
            long interval = Long.parseLong(System.getProperty(KEY_INTARVAL, "3600000"));
            long currentTimeMillis = System.currentTimeMillis();
            long lastReportTime = eventReportTimeMap.get(limitKey);
            // Example with interval 3600000: last=1000 and now=3000000 gives 2999000 < 3600000, so
            // the event is limited; at now=3601000 the difference is 3600000, which is not less,
            // so it passes.
            if ((currentTimeMillis - lastReportTime) < interval) {
                return true;
            }
        }
        // Known keys are never blocked by the size cap, so a full map still lets existing keys
        // report once their interval has passed.
        if (!eventReportTimeMap.containsKey(limitKey)
                && eventReportTimeMap.size() >= Integer.parseInt(System.getProperty(KEY_MAP_MAXSIZE, "10000"))) {
            log.info("Over size, skip");
            return true;
        }
        return false;
    }

    /**
     * Always emits the four fields in fixed order as JSON strings, with a comma after each of the
     * first three. Null values become empty strings rather than JSON null.
     */
    public static String toJson(FeatureOperationData data) {
        if (data == null) {
            return "{}";
        }

        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("{");

        appendJsonField(jsonBuilder, "eventCode", data.getEventCode(), true);
        appendJsonField(jsonBuilder, "zonedDateTime", data.getZonedDateTime(), true);
        appendJsonField(jsonBuilder, "description", data.getDescription(), true);
        appendJsonField(jsonBuilder, "instanceNumber", data.getInstanceNumber(), false);

        jsonBuilder.append("}");
        log.debug("jsonStr:{}", jsonBuilder.toString());
        return jsonBuilder.toString();
    }

    /**
     * The value is always quoted, so non-string data ends up as a JSON string.
     */
    private static void appendJsonField(StringBuilder builder, String fieldName, String value, boolean appendComma) {
        builder.append("\"").append(fieldName).append("\":");
        builder.append("\"").append(escapeJsonString(value)).append("\"");
        if (appendComma) {
            builder.append(",");
        }
    }

    /**
     * Characters from U+0020 upward, including non-ASCII, are copied unchanged, because JSON
     * allows them raw.
     */
    private static String escapeJsonString(String input) {
        if (input == null) {
            return "";
        }

        StringBuilder escaped = new StringBuilder();
        for (char c : input.toCharArray()) {
            switch (c) {
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '\b':
                    escaped.append("\\b");
                    break;
                case '\f':
                    escaped.append("\\f");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                default:
                    if (c <= '\u001F') {
                        escaped.append(String.format("\\u%04x", (int) c));
                    } else {
                        escaped.append(c);
                    }
                    break;
            }
        }
        return escaped.toString();
    }

    /**
     * Resolves the code for the current request's tenant and account and caches it by
     * tenantId_accountId. It returns null when the lookup fails or yields an empty string, and
     * record then drops the event.
     */
    private static String getprodInstCode() {
        RequestContext rc = RequestContext.get();
        String key = rc.getTenantId() + "_" + rc.getAccountId();
        if (!instanceNumberMap.containsKey(key)) {
            try {
                // invoke(null) only works for a static method, and getDeclaredMethod looks only at
                // methods declared on that class itself.
                Method getProductInstCode = licenseHelperClass.getDeclaredMethod("getProductInstCode");
                String instCode = (String) getProductInstCode.invoke(null);
                // Only non-empty codes are cached, so a failed or empty lookup is retried on every
                // later call.
                if (StringUtils.isNotEmpty(instCode)) {
                    instanceNumberMap.put(key, instCode);
                }
            } catch (Exception e) {
                log.warn("get prodInstCode error:", e);
            }
        }
        return instanceNumberMap.get(key);
    }

    /**
     * Uses the script-specific url, user, password and SASL keys, but shares the three timeout
     * properties with the feature producer.
     */
    private static KafkaProducer getScriptProducer() {
        String url = System.getProperty(KEY_SCRIPT_DATA_KAFKA_URL);
        if (StringUtils.isEmpty(url)) {
            log.info("script data kafka url is empty");
            return null;
        }
        String user = getEncrypterStr(System.getProperty(KEY_SCRIPT_DATA_KAFKA_U));
        String pwd = getEncrypterStr(System.getProperty(KEY_SCRIPT_DATA_KAFKA_P));
        Properties properties = new Properties();
        properties.put("bootstrap.servers", url);
        properties.setProperty("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        properties.setProperty("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        properties.put("acks", "0");
        properties.put("retries", 0);
        String maxBlockms = System.getProperty(BLOCK_MS, "500");
        String requestTimeout = System.getProperty(REQUEST_TIMEOUT, "500");
        String deliveryTimeout = System.getProperty(DELIVERY_TIMEOUT, "500");
        properties.put("max.block.ms", maxBlockms);
        properties.put("request.timeout.ms", requestTimeout);
        properties.put("delivery.timeout.ms", deliveryTimeout);

        if (user != null && pwd != null) {
            KafkaInfo kafkaInfo = new KafkaInfo();
            String config = System.getProperty(KEY_SCRIPT_DATA_KAFKA_SASL_PLAIN_MODULE, "org.apache.kafka.common.security.plain.PlainLoginModule");
            config += " required username=\"" + user + "\"" + " password=\"" + pwd + "\";";
            kafkaInfo.setSecurityProtocol(System.getProperty(KEY_SCRIPT_DATA_KAFKA_AUTH, "SASL_PLAINTEXT"));
            kafkaInfo.setSaslMechanism(System.getProperty(KEY_SCRIPT_DATA_KAFKA_SASL_MECHANISM, "PLAIN"));
            kafkaInfo.setSaslJaasConfig(config);
            KafkaConfigUtil.putAuthConfig(kafkaInfo, properties);
        }
        return new KafkaProducer(properties);
    }

}
