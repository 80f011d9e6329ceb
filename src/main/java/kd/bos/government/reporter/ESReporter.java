package kd.bos.government.reporter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.armor.transport.command.vo.NodeVo;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.govern.StorageType;
import kd.bos.govern.eventdata.EventData;
import kd.bos.government.Constant;
import kd.bos.government.storage.StorageFactory;
import kd.bos.government.storage.StorageRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.reporter.elasticsearch.MetricsPoJo;
import kd.bos.mservice.monitor.report.pojo.NodeHealthPojo;
import kd.bos.mservice.monitor.report.pojo.UnhealthAssistDiagnosePojo;
import kd.bos.resource.balancer.monitor.metric.ThreadPoolMetricPojo;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.trace.reporter.topology.TopologyData;
import kd.bos.trace.reporter.topology.TopologyServiceData;
import kd.bos.util.JSONUtils;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.common.xcontent.XContentType;

/**
 * Storage reporter that writes each kind of data into today's index of its type, e.g. an
 * APICallData reported on 2024-05-01 goes to Constant.API_CALL_DATA + "2024-05-01".
 */
public class ESReporter implements StorageReporter {
    private static final Log log = LogFactory.getLog(ESReporter.class);

    /**
     * 节点健康数据索引前缀
     */
    private static final String NODE_HEALTH_INDEX_PRE = "apm_nodehealth_";

    /**
     * 不健康辅助诊断数据索引前缀
     */
    private static final String ASSIST_DIAGNOSE_INDEX_PRE = "apm_assistdiagnose_";

    /**
     * Prefixes of the types without a fixed prefix in Constant; the retention task reads them.
     */
    private static final Set<String> extendIndexPreSet = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(NODE_HEALTH_INDEX_PRE, ASSIST_DIAGNOSE_INDEX_PRE)));

    /**
     * Elasticsearch 6 needs a mapping type; the trace queries of servers up to 6 search the type
     * "doc".
     */
    private static final String DOC_TYPE = "doc";

    @Override
    public void reporter(GovernPoJo object) {
        reporter(Collections.singletonList(object));
    }

    @Override
    public void reporter(List<GovernPoJo> objects) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        List<StorageRequest> requests = new ArrayList<>(objects.size());
        for (GovernPoJo object : objects) {
            String indexPre = getIndexPre(object);
            // Objects of unlisted types produce nothing.
            if (indexPre == null) {
                continue;
            }
            try {
                ESIndexRequest request = new ESIndexRequest(indexPre + today);
                request.source(JSONUtils.toString(object.data2map()), XContentType.JSON);
                requests.add(request);
            } catch (Exception e) {
                log.warn("ESReporter.reporter error:", e);
            }
        }
        if (!requests.isEmpty()) {
            StorageFactory.getStorage(StorageType.ELASTICSEARCH).asyncExecute(requests);
        }
    }

    /**
     * The first matching type wins, in the same order as CKReporter.
     */
    private String getIndexPre(GovernPoJo object) {
        if ((Object) object instanceof TopologyServiceData) {
            return Constant.TOPOLOGY_SERVICE_PRE;
        } else if ((Object) object instanceof TopologyData) {
            return Constant.TOPOLOGY_PRE;
        } else if ((Object) object instanceof APICallData) {
            return Constant.API_CALL_DATA;
        } else if ((Object) object instanceof NodeVo) {
            return Constant.ARMOR_LINK_DATA;
        } else if ((Object) object instanceof SwordSpan) {
            // The same property the trace queries and the retention task read.
            return System.getProperty("trace.sword.es.index", Constant.SWORD_SPAN_DATA);
        } else if ((Object) object instanceof MetricsPoJo) {
            return Constant.METRIC_INDEX_PRE;
        } else if ((Object) object instanceof ThreadPoolMetricPojo) {
            return Constant.MULTI_TENANT_INDEX_PRE;
        } else if ((Object) object instanceof NodeHealthPojo) {
            return NODE_HEALTH_INDEX_PRE;
        } else if ((Object) object instanceof UnhealthAssistDiagnosePojo) {
            return ASSIST_DIAGNOSE_INDEX_PRE;
        } else if ((Object) object instanceof EventData) {
            return Constant.EVENT_DATA_INDEX_PRE;
        }
        return null;
    }

    /**
     * @return 扩展索引前缀
     */
    public static Set<String> getExtendIndexPreSet() {
        return extendIndexPreSet;
    }

    /**
     * An index request that the Elasticsearch storage accepts as a StorageRequest.
     */
    private static class ESIndexRequest extends IndexRequest implements StorageRequest {

        ESIndexRequest(String index) {
            super(index, DOC_TYPE);
        }
    }
}
