/*
 * Publishes trace SwordSpan objects as JSON to one Kafka topic and ignores every other object
 * type; both reporter forms route through reportSwordSpanToKafka.
 */
package kd.bos.government.reporter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.encrypt.Encrypters;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.instance.Instance;
import kd.bos.kafka.IKafkaSender;
import kd.bos.kafka.KafkaFactory;
import kd.bos.kafka.enums.SerializerType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.util.JSONUtils;

public class KafkaReporter implements StorageReporter {
    private static final Log log = LogFactory.getLog(KafkaReporter.class);
    /**
     * 消息发送对象
     */
    private static final Map<String, IKafkaSender> senderMap = new ConcurrentHashMap<>(1);

    /**
     * Platform log-Kafka values are read once at class load and serve only as defaults when the
     * trace.reporter.sword.kafka.* properties are unset.
     */
    private static final String LOG_KAFKA_URL = System.getProperty("bootstrap.servers");
    private static final String LOG_KAFKA_USER = System.getProperty("logKafkaUser");
    private static final String LOG_KAFKA_PWD = System.getProperty("logKafkaPwd");


    @Override
    public void reporter(GovernPoJo object) {
        if ((Object) object instanceof SwordSpan) {
            reportSwordSpanToKafka(object);
        }
    }

    @Override
    public void reporter(List<GovernPoJo> objects) {
        for (GovernPoJo object : objects) {
            if ((Object) object instanceof SwordSpan) {
                reportSwordSpanToKafka(object);
            }
        }
    }

    private void reportSwordSpanToKafka(Object object) {
        try {
            // One sender under the fixed key swordSender is shared by all instances and never
            // rebuilt. Its URL, topic (by default the cluster name plus _trace_sword) and
            // credentials are read on first use, and the credentials are decoded whichever
            // property supplied them; if building throws, nothing is cached and the next span
            // tries again.
            IKafkaSender swordSpanSender = senderMap.computeIfAbsent("swordSender", key -> {
                String swordUrl = System.getProperty("trace.reporter.sword.kafka.url", LOG_KAFKA_URL);
                String swordTopic = System.getProperty("trace.reporter.sword.kafka.topic", Instance.getClusterName() + "_trace_sword");
                //sasl
                String saslMechanism = System.getProperty("trace.reporter.sword.kafka.sasl.saslMechanism");
                String loginModule = System.getProperty("trace.reporter.sword.kafka.sasl.loginModuleClass");
                String swordUser = getEncrypterStr(System.getProperty("trace.reporter.sword.kafka.user", LOG_KAFKA_USER));
                String swordPwd = getEncrypterStr(System.getProperty("trace.reporter.sword.kafka.pwd", LOG_KAFKA_PWD));
                return KafkaFactory.getSaslSender(SerializerType.STRING, swordUrl, swordTopic, saslMechanism,
                        loginModule, swordUser, swordPwd);
            });
            // The whole span object is serialized, not its data2map.
            swordSpanSender.send(JSONUtils.toString(object));
        } catch (Exception e) {
            log.warn("KafkaReporter.reportSwordSpanToKafka error:", e);
        }
    }

    private String getEncrypterStr(String str) {
        //解密
        if (str != null) {
            str = Encrypters.decode(str);
        }
        return str;
    }
}
