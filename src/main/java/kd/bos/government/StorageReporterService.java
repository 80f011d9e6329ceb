/*
 * Installs one reporter for each backend (ES, JDBC, MC, Kafka, CK) and an Elasticsearch-backed
 * searcher into the global registries. It then starts the historical-data clearing service. The
 * framework lifecycle calls it through start, stop and isStarted.
 */
package kd.bos.government;

import kd.bos.framework.lifecycle.Service;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.StorageSearcherRegister;
import kd.bos.government.reporter.CKReporter;
import kd.bos.government.reporter.ESReporter;
import kd.bos.government.reporter.JDBCReporter;
import kd.bos.government.reporter.KafkaReporter;
import kd.bos.government.reporter.MCReporter;
import kd.bos.government.storage.HistoricalDataClearService;
import kd.bos.government.storage.impl.elasticsearch.ExtensionElasticsearchClientFactory;

public class StorageReporterService implements Service {
    private boolean started = false;

    @Override
    public String getName() {
        return "StorageReporterService";
    }

    @Override
    public void start() {
        started = true;
        StorageReporterRegister.setEsImpl(new ESReporter());
        StorageReporterRegister.setDbImpl(new JDBCReporter());
        StorageReporterRegister.setMcImpl(new MCReporter());
        StorageReporterRegister.setKafkaImpl(new KafkaReporter());
        StorageReporterRegister.setCKImpl(new CKReporter());

        StorageSearcherRegister.setEsImpl(ExtensionElasticsearchClientFactory.getStorageExtensionSearcher());

        HistoricalDataClearService.INSTANCE.start();
    }

    @Override
    public void stop() {
        // Only clears the flag. The reporters and searcher registered in start stay in the
        // registries, and the clearing service is not stopped here.
        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
