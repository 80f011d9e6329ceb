// Example that plays the host platform on this machine (not part of the plug-in): it loads
// stubs/local.properties, starts StorageReporterService, hands a few records to the registered
// Elasticsearch and Kafka reporters, reads them back through StorageFactory and prints them.
package example;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.StorageType;
import kd.bos.government.StorageReporterService;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.sword.SwordSpan;

public class HostExample {

    public static void main(String[] args) throws Exception {
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/local.properties")) {
            System.getProperties().load(in);
        }
        new StorageReporterService().start();

        long now = System.currentTimeMillis();
        String traceId = "example-" + now;
        SwordSpan span = new SwordSpan();
        span.put("id", traceId + "-1");
        span.put("traceId", traceId);
        span.put("name", "http://127.0.0.1/order/save");
        span.put("serviceName", "order-svc");
        span.put("duration", 2500);
        span.put("timestamp_millis", now);
        Map<String, Object> tags = new HashMap<>();
        tags.put("appId", "order");
        tags.put("APICall.signature", "OrderService.save");
        span.put("tags", tags);
        APICallData call = new APICallData();
        call.put("signature", "OrderService.save");
        call.put("appId", "order");
        call.put("type", "http");
        call.put("durationMicros", 2500);
        call.put("collectionTime", now);
        APICallData other = new APICallData();
        other.putAll(call);
        other.put("durationMicros", 1500);

        StorageReporterRegister.getEsImpl().reporter(Arrays.<GovernPoJo>asList(span, call, other));
        StorageReporterRegister.getKafkaImpl().reporter(span);
        System.out.println("reported a span and two API calls; waiting for the bulk flush");
        // The BulkProcessor flushes every 3 seconds; Elasticsearch makes new documents searchable about 1 second later.
        Thread.sleep(6000);

        Storage storage = StorageFactory.getStorage(StorageType.ELASTICSEARCH);
        Date from = new Date(now - 60000);
        Date to = new Date(now + 60000);
        Map<String, String> params = new HashMap<>();
        params.put("from", String.valueOf(from.getTime()));
        params.put("to", String.valueOf(to.getTime()));
        params.put("traceId", traceId);
        System.out.println("traceList: " + storage.traceList(from, to, params).get("treeList"));
        System.out.println("apiCallStats: " + storage.apiCallStats(from, to, "OrderService.save", "http"));
        System.exit(0);
    }
}
