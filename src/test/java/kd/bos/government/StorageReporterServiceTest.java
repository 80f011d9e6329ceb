/*
 * Checks that starting StorageReporterService fills each of the five reporter registers and the
 * searcher register with the expected types, and that stopping it clears the started flag.
 */
package kd.bos.government;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.StorageSearcherRegister;
import kd.bos.government.reporter.CKReporter;
import kd.bos.government.reporter.ESReporter;
import kd.bos.government.reporter.JDBCReporter;
import kd.bos.government.reporter.KafkaReporter;
import kd.bos.government.reporter.MCReporter;
import kd.bos.government.storage.impl.elasticsearch.client.ExtensionHighLevelAccessClient;

import org.junit.jupiter.api.Test;

public class StorageReporterServiceTest {

    @Test
    public void startRegistersEveryReporterAndTheSearcher() {
        StorageReporterService service = new StorageReporterService();
        // The registers are static, so the assertions below read what start placed there, not
        // anything held by the service instance.
        service.start();

        assertTrue(service.isStarted());
        assertTrue(StorageReporterRegister.getEsImpl() instanceof ESReporter);
        assertTrue(StorageReporterRegister.getDbImpl() instanceof JDBCReporter);
        assertTrue(StorageReporterRegister.getMcImpl() instanceof MCReporter);
        assertTrue(StorageReporterRegister.getKafkaImpl() instanceof KafkaReporter);
        assertTrue(StorageReporterRegister.getCKImpl() instanceof CKReporter);
        // The searcher is the scroll client type that ExtensionElasticsearchClientFactory builds.
        assertTrue(StorageSearcherRegister.getEsImpl() instanceof ExtensionHighLevelAccessClient);

        // After stop, only isStarted is asserted; the registers are not checked again.
        service.stop();
        assertFalse(service.isStarted());
    }
}
