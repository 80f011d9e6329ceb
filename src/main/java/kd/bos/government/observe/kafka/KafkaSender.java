/*
 * Publishes string messages to Kafka topics through SASL-capable senders that are cached per topic
 * and built from a configuration resolved from system properties. The static initializer resolves
 * the first configuration and registers change listeners. send asks the synchronized getSender for
 * a cached or newly built sender, and drops the message when no bootstrap servers are configured.
 * When an observed property changes, onConfigChanged resolves again and, if the result differs,
 * empties the sender cache and swaps in the new configuration, while a daemon single-thread
 * executor closes the old senders after a delay. The cache map and the volatile config are static
 * state shared under the class lock.
 */
package kd.bos.government.observe.kafka;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.encrypt.Encrypters;
import kd.bos.kafka.IKafkaSender;
import kd.bos.kafka.KafkaFactory;
import kd.bos.kafka.enums.SerializerType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

public class KafkaSender {
    private static final Log logger = LogFactory.getLog(KafkaSender.class);

    /**
     * When this servers key is set, all five gov.observe values are read and the platform log keys
     * below are ignored.
     */
    public static final String KAFKA_BOOTSTRAP_SERVERS = "gov.observe.kafka.bootstrap.servers";
    public static final String KAFKA_USER = "gov.observe.kafka.user";
    public static final String KAFKA_PD = "gov.observe.kafka.pwd";
    public static final String KAFKA_SASL_MECHANISM = "gov.observe.kafka.saslMechanism";
    public static final String KAFKA_LOGIN_MODULE_CLASS = "gov.observe.kafka.loginModuleClass";

    // 平台统一日志Kafka的系统属性
    private static final String PLATFORM_KAFKA_URL_KEY = "bootstrap.servers";
    private static final String PLATFORM_KAFKA_USER_KEY = "logKafkaUser";
    private static final String PLATFORM_KAFKA_PWD_KEY = "logKafkaPwd";

    // 监听这些属性的变更，有变化时重建sender
    private static final String[] OBSERVED_KEYS = {
            KAFKA_BOOTSTRAP_SERVERS, KAFKA_USER, KAFKA_PD, KAFKA_SASL_MECHANISM, KAFKA_LOGIN_MODULE_CLASS
    };

    /**
     * One sender per topic, built only from the current cachedConfig; entries are removed all at
     * once on a config change, never one by one.
     */
    private static final Map<String, IKafkaSender<String>> SENDER_MAP = new ConcurrentHashMap<>(2);
    /**
     * Volatile so that send paths read the newest config; it is EMPTY rather than null after a
     * failed init, and onConfigChanged replaces it only when the resolved value differs.
     */
    private static volatile KafkaConfig cachedConfig;

    // 关闭旧sender的等待时间，留一点窗口期让在途send完成
    private static final long DEFERRED_CLOSE_DELAY_MS = 3000L;
    /**
     * A single daemon thread, so pending closes run one batch at a time in submission order and do
     * not keep the JVM alive.
     */
    private static final ExecutorService DEFERRED_CLOSER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "kafka-sender-deferred-closer");
        t.setDaemon(true);
        return t;
    });

    static {
        // 首次解析配置
        try {
            // If this throws, for example while decoding a credential, the listener loop below is
            // skipped, so no change is observed and the cache stays EMPTY.
            cachedConfig = resolveConfig();
            // 注册配置变更监听：任一关注key变更即触发刷新
            for (String key : OBSERVED_KEYS) {
                // Only the five gov.observe keys are watched, so the platform fallback keys are
                // read again only when one of these fires; the callback ignores the key and value
                // and resolves everything again.
                ConfigurationUtil.observeChange(key, (k, newValue) -> onConfigChanged());
            }
        } catch (Exception e) {
            cachedConfig = KafkaConfig.EMPTY;
            logger.error("KafkaSender static init failed", e);
        }
    }

    public static void send(String topic, String msg) {
        // The send happens outside the class lock, so a concurrent config change may remove this
        // sender from the cache meanwhile; the delayed close gives it about three seconds to
        // finish.
        IKafkaSender<String> sender = getSender(topic);
        if (sender != null) {
            sender.send(msg);
        } else if (logger.isWarnEnabled()) {
            logger.warn("No kafka config available, message dropped, topic=" + topic);
        }
    }

    private static synchronized IKafkaSender<String> getSender(String topic) {
        KafkaConfig config = cachedConfig;
        // An empty config has no URL, so null is returned and send logs the dropped message
        // instead of sending.
        if (config == null || config.isEmpty()) {
            return null;
        }
        // computeIfAbsent保证同一topic并发首次访问时只创建一个sender
        return SENDER_MAP.computeIfAbsent(topic, key -> KafkaFactory.getSaslSender(SerializerType.STRING, config.url, topic, config.saslMechanism, config.loginModule, config.user, config.pwd));
    }

    /**
     * Example: with the gov.observe servers set, its user, password, mechanism and login module
     * are used even if some are null; only an empty servers value falls back to bootstrap.servers
     * with logKafkaUser and logKafkaPwd.
     */
    private static KafkaConfig resolveConfig() {
        // 优先级1：业务自定义Kafka配置（gov.observe.kafka.*）
        String url = System.getProperty(KAFKA_BOOTSTRAP_SERVERS);
        if (!StringUtils.isEmpty(url)) {
            String user = decode(System.getProperty(KAFKA_USER));
            String pwd = decode(System.getProperty(KAFKA_PD));
            String saslMechanism = System.getProperty(KAFKA_SASL_MECHANISM);
            String loginModule = System.getProperty(KAFKA_LOGIN_MODULE_CLASS);
            return new KafkaConfig(url, user, pwd, saslMechanism, loginModule);
        }
        // 优先级2：平台统一日志Kafka配置（兜底）
        String platformUrl = System.getProperty(PLATFORM_KAFKA_URL_KEY);
        if (!StringUtils.isEmpty(platformUrl)) {
            String platformUser = decode(System.getProperty(PLATFORM_KAFKA_USER_KEY));
            String platformPwd = decode(System.getProperty(PLATFORM_KAFKA_PWD_KEY));
            // 平台统一配置不走SASL，传null
            return new KafkaConfig(platformUrl, platformUser, platformPwd, null, null);
        }
        // 全部拿不到：空值，本轮发送将丢弃消息
        return KafkaConfig.EMPTY;
    }

    // Synchronized with getSender, so no sender is built from the old config after the cache is cleared.
    private static synchronized void onConfigChanged() {
        try {
            KafkaConfig fresh = resolveConfig();
            KafkaConfig current = cachedConfig;
            // equals compares all five fields, so a change to the password alone still rebuilds
            // the senders, while EMPTY against EMPTY compares equal and does nothing.
            if (!fresh.equals(current)) {
                if (logger.isInfoEnabled()) {
                    logger.info("Kafka config changed, invalidating sender cache.");
                }
                invalidateSenders();
                cachedConfig = fresh;
            }
        } catch (Exception e) {
            // 配置监听回调不能抛异常影响ConfigurationUtil框架
            if (logger.isWarnEnabled()) {
                logger.warn("refresh kafka config failed", e);
            }
        }
    }

    private static void invalidateSenders() {
        if (SENDER_MAP.isEmpty()) {
            return;
        }
        // 快照后清空，阻断新订阅方拿到旧senders
        Map<String, IKafkaSender<String>> staleSenders = new ConcurrentHashMap<>(SENDER_MAP);
        SENDER_MAP.clear();
        // 延迟关闭，留窗口期让在途send()调用完成
        DEFERRED_CLOSER.execute(() -> {
            try {
                // If the closer thread is interrupted during the wait, it returns without closing
                // this batch.
                Thread.sleep(DEFERRED_CLOSE_DELAY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            staleSenders.forEach((topic, sender) -> {
                try {
                    // A failure on one sender is logged and does not stop the rest of the batch
                    // from closing.
                    sender.close();
                } catch (Exception e) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("close stale kafka sender failed, topic=" + topic, e);
                    }
                }
            });
        });
    }

    private static String decode(String str) {
        if (str != null) {
            // Property values are stored encoded; an unset property stays null and is never passed
            // to decode.
            return Encrypters.decode(str);
        }
        return null;
    }

    // ======================== 内部类与测试包方法 ========================

    private static final class KafkaConfig {
        /**
         * Sentinel with every field null; isEmpty is true for it and for any config whose URL is
         * null or empty.
         */
        static final KafkaConfig EMPTY = new KafkaConfig(null, null, null, null, null);

        final String url;
        final String user;
        final String pwd;
        final String saslMechanism;
        final String loginModule;

        KafkaConfig(String url, String user, String pwd, String saslMechanism, String loginModule) {
            this.url = url;
            this.user = user;
            this.pwd = pwd;
            this.saslMechanism = saslMechanism;
            this.loginModule = loginModule;
        }

        boolean isEmpty() {
            // Only the URL decides emptiness, so a config that has credentials but no servers
            // still counts as empty.
            return StringUtils.isEmpty(url);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof KafkaConfig)) {
                return false;
            }
            KafkaConfig other = (KafkaConfig) o;
            return Objects.equals(url, other.url)
                    && Objects.equals(user, other.user)
                    && Objects.equals(pwd, other.pwd)
                    && Objects.equals(saslMechanism, other.saslMechanism)
                    && Objects.equals(loginModule, other.loginModule);
        }

        @Override
        public int hashCode() {
            return Objects.hash(url, user, pwd, saslMechanism, loginModule);
        }
    }

    // 测试包访问：仅供单元测试使用
    static Map<String, IKafkaSender<String>> getSenderMapForTest() {
        // Returns the live map, not a copy, so tests observe and can alter the real cache.
        return SENDER_MAP;
    }

    static Object getCachedConfigForTest() {
        return cachedConfig;
    }
}
