/*
 * Exercises clearHistoryData against empty daily indices created with dates thousands of days in
 * the past. Each name is prefix + date + RUN, and the RUN suffix keeps these indices apart from
 * real ones. The tests set or clear retention system properties, call clearHistoryData, then use
 * HEAD requests to check which indices remain. Whatever is left is dropped after all tests.
 */
package kd.bos.government.storage.impl.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import kd.bos.govern.StorageType;
import kd.bos.government.Constant;
import kd.bos.government.reporter.ESReporter;
import kd.bos.government.storage.StorageFactory;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * clearHistoryData over daily indices this test creates, each name ending in its own run suffix.
 * The retentions are long, so only indices of this test are old enough to go.
 */
public class EsRetentionTest {

    /**
     * A leading dash plus the millisecond clock in base 36 gives a per-run suffix placed after the
     * date.
     */
    private static final String RUN = "-esb" + Long.toString(System.currentTimeMillis(), 36);

    private static final RestClient CLIENT = RestClient.builder(new HttpHost("127.0.0.1", 9200, "http")).build();

    /**
     * Picks the reporter's extension prefix that contains "nodehealth"; get() fails class setup if
     * there is none.
     */
    private static final String NODE_HEALTH_PRE = ESReporter.getExtendIndexPreSet().stream()
            .filter(pre -> pre.contains("nodehealth")).findFirst().get();

    /**
     * Ages in days: [0] api 5001, [1] api 4500, [2] api 0, [3] nodehealth 4500, [4] nodehealth 0,
     * [5] topology 5001, [6] topology 4500.
     */
    private static final String[] INDICES = {
            index(Constant.API_CALL_DATA, 5001), index(Constant.API_CALL_DATA, 4500),
            index(Constant.API_CALL_DATA, 0), index(NODE_HEALTH_PRE, 4500), index(NODE_HEALTH_PRE, 0),
            index(Constant.TOPOLOGY_PRE, 5001), index(Constant.TOPOLOGY_PRE, 4500)};

    @Test
    public void expiredIndicesGoAndNodeHealthKeepsItsOwnRetention() throws IOException {
        // The argument to clearHistoryData is 1, yet the 4500-day api index must survive, so the
        // 5000-day property decides here, and nodehealth follows its own 4000.
        System.setProperty("apm.gov.storage.days", "5000");
        System.setProperty("apm.gov.nodehealth.storage.days", "4000");
        // Only the first five indices belong to this test.
        for (int i = 0; i < 5; i++) {
            CLIENT.performRequest(new Request("PUT", "/" + INDICES[i]));
        }

        StorageFactory.getStorage(StorageType.ELASTICSEARCH).clearHistoryData(1);

        assertEquals(404, status(INDICES[0]));
        assertEquals(200, status(INDICES[1]));
        assertEquals(200, status(INDICES[2]));
        assertEquals(404, status(INDICES[3]));
        assertEquals(200, status(INDICES[4]));
    }

    @Test
    public void theAskedRetentionHoldsWhileNoneIsSet() throws IOException {
        // With no property set, the passed 5000 days apply: the 5001-day topology index goes and
        // the 4500-day one stays.
        System.clearProperty("apm.gov.storage.days");
        CLIENT.performRequest(new Request("PUT", "/" + INDICES[5]));
        CLIENT.performRequest(new Request("PUT", "/" + INDICES[6]));

        StorageFactory.getStorage(StorageType.ELASTICSEARCH).clearHistoryData(5000);

        assertEquals(404, status(INDICES[5]));
        assertEquals(200, status(INDICES[6]));
    }

    @AfterAll
    public static void dropOwnIndices() throws IOException {
        // One request deletes all seven; ignore_unavailable lets names that were already deleted
        // or never created pass without error.
        Request delete = new Request("DELETE", "/" + String.join(",", INDICES));
        delete.addParameter("ignore_unavailable", "true");
        CLIENT.performRequest(delete);
        CLIENT.close();
    }

    private static String index(String prefix, int daysAgo) {
        Calendar day = Calendar.getInstance();
        // Example: daysAgo 0 keeps today, so the name is prefix + today's date + RUN.
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return prefix + new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + RUN;
    }

    private static int status(String index) throws IOException {
        // 200 means the index exists and 404 means it is gone, which is how the assertions read
        // it.
        return CLIENT.performRequest(new Request("HEAD", "/" + index)).getStatusLine().getStatusCode();
    }
}
