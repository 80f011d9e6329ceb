/*
 * Serializes monitoring objects to JSON and publishes each kind to its own Kafka topic, using
 * SASL-capable senders built from the apm.gov.storage.kafka.* system properties. The list reporter
 * dispatches each object by runtime type to a per-type method, which reshapes the data map where
 * needed and sends through getSender. The single-object reporter first tries, once per instance,
 * to create all ten topics. Senders live in a static map shared by every instance, one per topic,
 * each built on first use with the properties current at that moment and never replaced. Send and
 * build failures are logged and swallowed, so the rest of a batch still goes out.
 */
package kd.bos.government.reporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.armor.transport.command.vo.NodeVo;
import kd.bos.encrypt.Encrypters;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.govern.eventdata.EventData;
import kd.bos.instance.Instance;
import kd.bos.kafka.IKafkaSender;
import kd.bos.kafka.KafkaFactory;
import kd.bos.kafka.KafkaInfo;
import kd.bos.kafka.KafkamqFactory;
import kd.bos.kafka.enums.SerializerType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.reporter.elasticsearch.MetricsPoJo;
import kd.bos.mq.kafka.KafkaMQTopicUtil;
import kd.bos.mservice.monitor.report.pojo.NodeHealthPojo;
import kd.bos.mservice.monitor.report.pojo.UnhealthAssistDiagnosePojo;
import kd.bos.resource.balancer.monitor.metric.ThreadPoolMetricPojo;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.trace.reporter.topology.TopologyData;
import kd.bos.trace.reporter.topology.TopologyServiceData;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * Storage reporter that sends each kind of data to its own kafka topic.
 *
 */
public class CKReporter implements StorageReporter {
    private static final Log log = LogFactory.getLog(CKReporter.class);
    /**
     * 消息发送对象
     */
    private static final Map<String, IKafkaSender> senderMap = new ConcurrentHashMap<>(1);
    /**
     * 系统的埋点指标（上报时key中的"."和"-"替换为"_"后放入顶层）
     */
    String[] KDMetrics = {
            "kd.metrics.jvm.system.cpuLoadAvg.mean",
            "kd.metrics.jvm.memory.heap.used",
            "kd.metrics.jvm.memory.heap.max",
            "kd.metrics.jvm.gc.PS-MarkSweep.count",
            "kd.metrics.jvm.gc.PS-MarkSweep.time",
            "kd.metrics.jvm.gc.PS-Scavenge.count",
            "kd.metrics.jvm.gc.PS-Scavenge.time",
            "kd.metrics.mservice.nodehealth",
            "kd.metrics.jvm.oom"
    };
    /**
     * Lookup set for reportMetricsToKafka; a raw data-map key must match exactly, dots and hyphens
     * included.
     */
    Set<String> KDMetricsSet = new HashSet<>(Arrays.asList(KDMetrics));

    /**
     * topic是否已经校验过
     */
    private final AtomicBoolean checkedTopic = new AtomicBoolean(false);


    /**
     * Each topic comes from its monitor.apm.kafka.*.topic property, otherwise the cluster name
     * plus a suffix; for example, cluster prod gives prod_apm_span. All are fixed at class load.
     */
    private static final String SPAN_TOPIC = System.getProperty("monitor.apm.kafka.span.topic", Instance.getClusterName() + "_apm_span");
    private static final String EVENTDATA_TOPIC = System.getProperty("monitor.apm.kafka.eventdata.topic", Instance.getClusterName() + "_apm_eventdata");
    private static final String APICALLDATA_TOPIC = System.getProperty("monitor.apm.kafka.apicalldata.topic", Instance.getClusterName() + "_apm_apicalldata");
    private static final String SERVICERELATION_TOPIC = System.getProperty("monitor.apm.kafka.servicerelation.topic", Instance.getClusterName() + "_apm_servicerelation");
    private static final String SERVICEINSTANCERELATION_TOPIC = System.getProperty("monitor.apm.kafka.serviceinstancerelation.topic", Instance.getClusterName() + "_apm_serviceinstancerelation");
    private static final String ARMORLINKDATA_TOPIC = System.getProperty("monitor.apm.kafka.armorlinkdata.topic", Instance.getClusterName() + "_apm_armorlinkdata");
    private static final String MULTITENANT_TOPIC = System.getProperty("monitor.apm.kafka.multitenant.topic", Instance.getClusterName() + "_apm_multitenant");
    private static final String ASSISTDIAGNOSE_TOPIC = System.getProperty("monitor.apm.kafka.assistdiagnose.topic", Instance.getClusterName() + "_apm_assistdiagnose");
    private static final String NODEHEALTH_TOPIC = System.getProperty("monitor.apm.kafka.nodehealth.topic", Instance.getClusterName() + "_apm_nodehealth");
    private static final String METRICS_TOPIC = System.getProperty("monitor.apm.kafka.metrics.topic", Instance.getClusterName() + "_apm_metrics");
    /**
     * createTopic walks this array, which holds every topic the report methods send to.
     */
    private static final String[] topics = {SPAN_TOPIC, EVENTDATA_TOPIC, APICALLDATA_TOPIC, SERVICERELATION_TOPIC, SERVICEINSTANCERELATION_TOPIC, ARMORLINKDATA_TOPIC, MULTITENANT_TOPIC, ASSISTDIAGNOSE_TOPIC, NODEHEALTH_TOPIC, METRICS_TOPIC};


    @Override
    public void reporter(GovernPoJo object) {
        // compareAndSet lets only the first single-object call on this instance attempt creation;
        // the flag stays set even if creation throws, so creation is not retried, and the list
        // form never triggers it.
        if (checkedTopic.compareAndSet(false, true)) {
            try {
                this.createTopic();
            } catch (Exception e) {
                log.error("checkTopic error", e);
            }
        }
        // Delegates to the batch path, so a single object gets the same type dispatch.
        reporter(new ArrayList(Collections.singletonList(object)));
    }

    @Override
    public void reporter(List<GovernPoJo> objects) {
        // A null list throws here; null elements and objects of none of the listed types are
        // skipped without logging.
        for (GovernPoJo object : objects) {
            // The first matching type wins, so an object that is an instance of several listed
            // types goes only to the earliest branch.
            if ((Object) object instanceof TopologyServiceData) {
                reportTopologyServiceDataToKafka(object.data2map());
            } else if ((Object) object instanceof TopologyData) {
                reportTopologyDataToKafka(object.data2map());
            } else if ((Object) object instanceof APICallData) {
                reportAPICallDataToKafka(object.data2map());
            } else if ((Object) object instanceof NodeVo) {
                reportNodeVoToKafka(object.data2map());
            } else if ((Object) object instanceof SwordSpan) {
                reportSwordSpanToKafka(object.data2map());
            } else if ((Object) object instanceof MetricsPoJo) {
                // Metrics and node-health objects are passed whole because their methods reshape
                // the data map; every other type sends data2map unchanged.
                reportMetricsToKafka((MetricsPoJo) (Object) object);
            } else if ((Object) object instanceof ThreadPoolMetricPojo) {
                reportThreadPoolMetricToKafka(object.data2map());
            } else if ((Object) object instanceof NodeHealthPojo) {
                reportNodeHealthPojoToKafka((NodeHealthPojo) (Object) object);
            } else if ((Object) object instanceof UnhealthAssistDiagnosePojo) {
                reportUnhealthAssistDiagnosePojoToKafka(object.data2map());
            } else if ((Object) object instanceof EventData) {
                reportEventDataToKafka(object.data2map());
            }
        }
    }


    private void reportSwordSpanToKafka(Object object) {
        try {
            IKafkaSender swordSpanSender = getSender(SPAN_TOPIC);
            // Any exception from building the sender or sending is logged at warn and swallowed,
            // so the loop in reporter moves on to the next object.
            swordSpanSender.send(JSONUtils.toString(object));
        } catch (Exception e) {
            log.warn("CKReporter.reportSwordSpanToKafka error:", e);
        }
    }

    private void reportEventDataToKafka(Object object) {
        try {
            IKafkaSender swordSpanSender = getSender(EVENTDATA_TOPIC);
            swordSpanSender.send(JSONUtils.toString(object));
        } catch (Exception e) {
            log.warn("CKReporter.reportEventDataToKafka error:", e);
        }
    }

    private void reportAPICallDataToKafka(Object object) {
        try {
            IKafkaSender swordSpanSender = getSender(APICALLDATA_TOPIC);
            swordSpanSender.send(JSONUtils.toString(object));
        } catch (Exception e) {
            log.warn("CKReporter.reportAPICallDataToKafka error:", e);
        }
    }

    private void reportTopologyDataToKafka(Object object) {
        try {
            IKafkaSender swordSpanSender = getSender(SERVICERELATION_TOPIC);
            swordSpanSender.send(JSONUtils.toString(object));
        } catch (Exception e) {
            log.warn("CKReporter.reportTopologyDataToKafka error:", e);
        }
    }

    private void reportTopologyServiceDataToKafka(Object object) {
        try {
            IKafkaSender swordSpanSender = getSender(SERVICEINSTANCERELATION_TOPIC);
            swordSpanSender.send(JSONUtils.toString(object));
        } catch (Exception e) {
            log.warn("CKReporter.reportTopologyServiceDataToKafka error:", e);
        }
    }

    private void reportNodeVoToKafka(Object object) {
        try {
            IKafkaSender swordSpanSender = getSender(ARMORLINKDATA_TOPIC);
            swordSpanSender.send(JSONUtils.toString(object));
        } catch (Exception e) {
            log.warn("CKReporter.reportNodeVoToKafka error:", e);
        }
    }

    private void reportThreadPoolMetricToKafka(Object object) {
        try {
            IKafkaSender swordSpanSender = getSender(MULTITENANT_TOPIC);
            swordSpanSender.send(JSONUtils.toString(object));
        } catch (Exception e) {
            log.warn("CKReporter.reportThreadPoolMetricToKafka error:", e);
        }
    }

    private void reportUnhealthAssistDiagnosePojoToKafka(Object object) {
        try {
            IKafkaSender swordSpanSender = getSender(ASSISTDIAGNOSE_TOPIC);
            swordSpanSender.send(JSONUtils.toString(object));
        } catch (Exception e) {
            log.warn("CKReporter.reportUnhealthAssistDiagnosePojoToKafka error:", e);
        }
    }

    /**
     * Example: kd.metrics.jvm.gc.PS-Scavenge.count = 5 goes to the top level as
     * kd_metrics_jvm_gc_PS_Scavenge_count = 5, and also into data as "5".
     */
    private void reportMetricsToKafka(MetricsPoJo object) {
        Map<String, Object> oriMap = object.data2map();
        Map map = new HashMap();
        Map data = new HashMap();
        for (Map.Entry<String, Object> entry : oriMap.entrySet()) {
            // This check does not exclude the header check below, so a listed metric lands both at
            // the top level under its renamed key and inside data.
            if (KDMetricsSet.contains(entry.getKey())) {
                String key = entry.getKey().replace(".", "_");
                key = key.replace("-", "_");
                map.put(key, entry.getValue());
            }
            if ("xAxis".equals(entry.getKey()) ||
                    "timestampUtc".equals(entry.getKey()) ||
                    "timestamp".equals(entry.getKey()) ||
                    "instanceId".equals(entry.getKey()) ||
                    "appName".equals(entry.getKey()) ||
                    "ip".equals(entry.getKey()) ||
                    "metrics_type".equals(entry.getKey())) {
                // The seven header fields keep their original value type and stay out of data;
                // String.valueOf below turns a null value into the text "null".
                map.put(entry.getKey(), entry.getValue());
            } else {
                data.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        map.put("data", data);
        try {
            IKafkaSender swordSpanSender = getSender(METRICS_TOPIC);
            swordSpanSender.send(JSONUtils.toString(map));
        } catch (Exception e) {
            log.warn("CKReporter.reportMetricsToKafka error:", e);
        }
    }

    /**
     * Example: indicator.level.cpu = 2 ends up as indicator_level {indicator.level.cpu: "2"},
     * keeping the full key; indicator.desc.* keys go to indicator_desc the same way, and all other
     * keys stay at the top level unchanged.
     */
    private void reportNodeHealthPojoToKafka(NodeHealthPojo object) {
        Map<String, Object> oriMap = object.data2map();
        Map map = new HashMap();
        Map levelData = new HashMap();
        Map descData = new HashMap();
        for (Map.Entry<String, Object> entry : oriMap.entrySet()) {
            if (entry.getKey().startsWith("indicator.level.")) {
                levelData.put(entry.getKey(), String.valueOf(entry.getValue()));
            } else if (entry.getKey().startsWith("indicator.desc.")) {
                descData.put(entry.getKey(), String.valueOf(entry.getValue()));
            } else {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        // Both nested maps are always present, empty when no indicator keys exist, and they
        // overwrite any source keys of the same name.
        map.put("indicator_level", levelData);
        map.put("indicator_desc", descData);
        try {
            IKafkaSender swordSpanSender = getSender(NODEHEALTH_TOPIC);
            swordSpanSender.send(JSONUtils.toString(map));
        } catch (Exception e) {
            log.warn("CKReporter.reportNodeHealthPojoToKafka error:", e);
        }
    }

    private IKafkaSender getSender(String topic) {
        // computeIfAbsent builds a sender once per topic; if the builder throws, nothing is cached
        // and the next report for that topic tries again.
        return senderMap.computeIfAbsent(topic, (key) -> {
            // The same properties also feed getKafkfInfo for topic creation, so senders and topic
            // creation use one Kafka cluster.
            String kafkaUser = getEncrypterStr(System.getProperty("apm.gov.storage.kafka.user"));
            String kafkaPd = getEncrypterStr(System.getProperty("apm.gov.storage.kafka.pd"));
            String kafkaUrl = System.getProperty("apm.gov.storage.kafka.bootstrap.servers");
            String saslMechanism = System.getProperty("apm.gov.storage.kafka.saslMechanism");
            String loginModule = System.getProperty("apm.gov.storage.kafka.loginModuleClass");
            return KafkaFactory.getSaslSender(SerializerType.STRING, kafkaUrl, topic, saslMechanism,
                    loginModule, kafkaUser, kafkaPd);
        });
    }

    private String getEncrypterStr(String str) {
        //解密
        if (str != null) {
            // Null passes through unchanged; any other value is replaced by its decoded form.
            str = Encrypters.decode(str);
        }
        return str;
    }

    /**
     * 创建上报所需的topic
     */
    private void createTopic() {
        // An exception from any topic stops the loop, leaving later topics uncreated; reporter
        // logs it as checkTopic error.
        KafkaInfo kafkfInfo = getKafkfInfo();
        for (String topic : topics) {
            KafkaMQTopicUtil.createTopic(kafkfInfo, topic, 2);
        }
    }

    private KafkaInfo getKafkfInfo() {
        String user = getEncrypterStr(System.getProperty("apm.gov.storage.kafka.user"));
        String pwd = getEncrypterStr(System.getProperty("apm.gov.storage.kafka.pd"));
        String host = System.getProperty("apm.gov.storage.kafka.bootstrap.servers");
        String saslMechanism = System.getProperty("apm.gov.storage.kafka.saslMechanism");
        String loginModule = System.getProperty("apm.gov.storage.kafka.loginModuleClass");
        //kafka连接信息
        KafkaInfo kafkaInfo = new KafkaInfo();
        kafkaInfo.setHost(host);
        kafkaInfo.setUsername(user);
        kafkaInfo.setPassword(Encrypters.decode(pwd));
        //sasl认证配置信息
        if (StringUtils.isNotEmpty(saslMechanism)) {
            // The mechanism and a JAAS config built from the login module and the credentials held
            // on kafkaInfo are added only when a mechanism is set; otherwise only host, user and
            // password are set.
            kafkaInfo.setSaslMechanism(saslMechanism);
            String saslJaasConfig = KafkamqFactory.getSaslJaasConfig(loginModule, kafkaInfo.getUsername(), kafkaInfo.getPassword());
            kafkaInfo.setSaslJaasConfig(saslJaasConfig);
        }
        return kafkaInfo;
    }
}
