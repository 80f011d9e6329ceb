/*
 * Clears both Elasticsearch URL properties and checks that reporting, history cleanup and every
 * query run without throwing and answer empty.
 */
package kd.bos.government.storage.impl.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.StorageType;
import kd.bos.government.reporter.ESReporter;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.trace.reporter.sword.SwordSpan;

import org.junit.jupiter.api.Test;

/**
 * With no Elasticsearch URL the client is never built: writes are dropped and queries answer
 * empty, without throwing.
 */
public class EsNoUrlTest {

    static {
        // Cleared in a static block, so it runs at class load before the test asks for the
        // reporter or the storage.
        System.clearProperty("monitor.es.url");
        System.clearProperty("gov.reporter.es.url");
    }

    @Test
    public void queriesAnswerEmptyAndNothingThrows() {
        new ESReporter().reporter(new SwordSpan());
        Storage storage = StorageFactory.getStorage(StorageType.ELASTICSEARCH);
        // Cleanup with no client must return quietly.
        storage.clearHistoryData(1);
        Date now = new Date();
        assertTrue(storage.traceList(now, now, new HashMap<>()).isEmpty());
        Map<String, Object> params = new HashMap<>();
        params.put("start", "2024-05-01T00:00:00.000Z");
        params.put("init", true);
        params.put("metrics", Collections.singletonList("127.0.0.1-heapMemory"));
        // Even with no client, init queries still carry an instanceList key; its value is empty.
        assertTrue(storage.queryMetrics(params).getJSONObject("instanceList").isEmpty());
        assertTrue(storage.queryTenantMetrics(params).isEmpty());
    }
}
