package kd.bos.government.storage;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.govern.StorageType;
import kd.bos.government.logrule.LogRuleHistoricalDataClean;
import kd.bos.government.metadata.api.ApiMetadataHistoricalDataClean;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public enum HistoricalDataClearService {

    /**
     * 实例
     */
    INSTANCE;

    /**
     * Read once at class load, so changing the property later has no effect until restart.
     */
    private static final StorageType storageType = StorageType.getStorageType(
            System.getProperty("apm.gov.invoke.report.storage.type"));
    private static final Storage store = StorageFactory.getStorage(storageType);
    private static final Log logger = LogFactory.getLog(HistoricalDataClearService.class);

    /**
     * The scheduler of the current mastership, shut down when it is lost.
     */
    private ScheduledExecutorService executorService;

    /**
     * 启动定时清理任务
     */
    public void start() {

        // Only the node that wins this election schedules the cleanup.
        Elector dataClearElect = ElectFactory.getElector("HistoricalDataClearServiceElect");
        dataClearElect.registerListener(new ElectorListener() {

            @Override
            public void notifyMaster() {
                start0();
            }

            @Override
            public void notifyLostMaster() {
                if (executorService != null) {
                    executorService.shutdown();
                }
            }
        });
        dataClearElect.start();
    }

    /**
     * 真正的处理逻辑
     */
    public void start0() {

        executorService = Executors.newSingleThreadScheduledExecutor(
                r -> new Thread(r, "HistoricalDataClearService"));

        // First run is one hour after gaining master, then 24 hours after each run finishes.
        executorService.scheduleWithFixedDelay(this::runTask, 1, 24, TimeUnit.HOURS);

        logger.info("Service node:{} - Apm history data clear service start...", Instance.getInstanceId());
    }

    private void runTask() {

        // Retention days are read on every run, defaulting to 1. A non-numeric value or a storage
        // error is logged, and the other cleanups and later runs still go on.
        try {
            store.clearHistoryData(Integer.parseInt(System.getProperty("apm.gov.storage.days", "1")));
        } catch (Exception e) {
            logger.error("clear storage history data error", e);
        }
        ApiMetadataHistoricalDataClean.clear();
        LogRuleHistoricalDataClean.clear();
    }
}
