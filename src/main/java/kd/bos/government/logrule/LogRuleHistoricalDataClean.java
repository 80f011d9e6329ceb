package kd.bos.government.logrule;

import kd.bos.government.metadata.api.ApiMetadataHistoricalDataClean;

/**
 * Drops the log rule rows of this cluster that were not updated within the retention.
 */
public class LogRuleHistoricalDataClean {

    /**
     * Deletes the rows of T_MONITOR_LOG_RULE_CONFIG whose FUPDATETIME is older than now minus
     * apm.gov.storage.days (default 1) days, as ApiMetadataHistoricalDataClean does for the API
     * metadata.
     */
    public static void clear() {
        ApiMetadataHistoricalDataClean.clear("T_MONITOR_LOG_RULE_CONFIG");
    }
}
