/*
 * Builds ClickHouse SQL text for spans, events, API calls, service relations, flow metrics, tenant
 * metrics and resource metrics, and returns it as a string without running it. Each public static
 * method reads its table name from a system property, falling back to the cluster name plus a
 * fixed suffix. Most of them then add a time-range filter, optional filters from their arguments,
 * sometimes an ORDER BY, and always a row limit, and they log the finished SQL at debug level.
 * Quoted string values pass through escapeSql, and the one dynamic sort column is checked against
 * a fixed list. The private add* helpers each append a complete " AND ..." clause only when their
 * value is non-empty, so they can be called in any order once the WHERE is in place. Nothing is
 * shared between calls except the logger.
 */
package kd.bos.government.storage.impl.clickhouse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * ClickHouse查询SQL构建器
 */
public class ClickHouseQueryBuilder {

    /**
     * Used only to log each finished SQL string at debug level and to warn about row limits that
     * cannot be parsed.
     */
    private static final Log logger = LogFactory.getLog(ClickHouseQueryBuilder.class);

    /**
     * 构建Trace查询SQL
     */
    public static String buildTraceQuery(long from, long to, Map<String, String> params) {
        // Filters spans on an inclusive timestamp_millis window, using BETWEEN. Absent or empty
        // params entries add nothing, so an empty map yields only the time range, the parentId
        // filter, newest-first ordering and 1000 rows.
        String tableName = System.getProperty("apm.gov.storage.ck.span.table", Instance.getClusterName() + "_apm_span_target");

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ").append(tableName);
        sql.append(" WHERE timestamp_millis BETWEEN ").append(from).append(" AND ").append(to);

        // 添加查询条件
        addCondition(sql, "serviceName", params.get("serviceName"));
        addCondition(sql, "traceId", params.get("traceId"));
        addCondition(sql, "instanceId", params.get("instanceId"));
        String userName = params.get("userName");
        // userName is matched inside the tags map column under the userName key, not against a
        // plain column.
        addMapCondition(sql, "tags", "userName", userName);
        String appId = params.get("APPID");
        // APPID (upper-case key) and apiName each expand into an OR of tag-based and column-based
        // checks built by the helpers below.
        addAppIdCondition(sql, appId);
        String apiName = params.get("apiName");
        addApiNameCondition(sql, apiName);

        // A duration entry is parsed as a long and multiplied by 1000, so "5" becomes duration >=
        // 5000. Non-numeric text throws NumberFormatException out of this method.
        Optional.ofNullable(params.get("duration")).ifPresent(d -> sql.append(" AND duration >= ").append(Long.parseLong(d) * 1000));
        // Keeps only rows whose parentId is the empty string, so rows with a non-empty parentId
        // are left out.
        sql.append(" AND parentId = ''");

        int traceSortType = 0;
        if (params.containsKey("traceSortType")) {
            // Unlike the row limit below, a non-numeric traceSortType is not caught, and the parse
            // exception propagates to the caller.
            traceSortType = Integer.parseInt(params.get("traceSortType"));
        }

        // 排序
        sql.append(" ORDER BY ");
        // 1 and 2 sort by time descending and ascending, 3 and 4 by duration descending and
        // ascending. 0, a missing key and any other number fall back to newest first.
        switch (traceSortType) {
            case 1:
                sql.append("timestamp_millis DESC");
                break;
            case 2:
                sql.append("timestamp_millis ASC");
                break;
            case 3:
                sql.append("duration DESC");
                break;
            case 4:
                sql.append("duration ASC");
                break;
            default:
                sql.append("timestamp_millis DESC");
        }

        int limit = 1000;
        try {
            // An absent key gives 1000. A present but unparsable value, including a null mapping,
            // is caught and logged and also leaves 1000. A parsed number is appended as it is,
            // with no upper bound.
            limit = Integer.parseInt(params.getOrDefault("traceRequestCount", "1000"));
        } catch (Exception ignored) {
            logger.warn("traceRequestCount is not a number: " + params.get("traceRequestCount"));
        }
        sql.append(" LIMIT ").append(limit);
        logger.debug("TraceQuery:" + sql);
        return sql.toString();
    }

    /**
     * 构建树形调用查询SQL
     */
    public static String buildTreeDetailsQuery(Map<String, String> params, String traceIdStr) {
        // Fetches the spans of one trace, minus the services named in maskServiceName, oldest
        // first and capped at 2000 rows. This query has no time-range filter.
        String tableName = System.getProperty("apm.gov.storage.ck.span.table", Instance.getClusterName() + "_apm_span_target");

        StringBuilder queryDetailsSql = new StringBuilder();
        queryDetailsSql.append("SELECT * FROM ").append(tableName);
        queryDetailsSql.append(" WHERE traceId = '").append(escapeSql(traceIdStr)).append("'");
        String maskServiceName = params.get("maskServiceName");
        if (StringUtils.isNotEmpty(maskServiceName)) {
            String[] split = maskServiceName.split(",");
            // Each entry is trimmed, so "a, b" excludes "a" and "b"; blank entries are skipped.
            for (String s : split) {
                if (StringUtils.isNotEmpty(s.trim())) {
                    queryDetailsSql.append(" AND serviceName != '").append(escapeSql(s.trim())).append("'");
                }
            }
        }
        queryDetailsSql.append(" ORDER BY timestamp_millis asc limit 2000");
        logger.debug("TreeDetailsQuery:" + queryDetailsSql);
        return queryDetailsSql.toString();
    }

    /**
     * 构建EventData查询SQL
     * 假设表名为: cluster_apm_eventdata_target
     */
    public static String buildEventDataQuery(Date from, Date to, Map<String, String> params) {
        // Filters events on an inclusive millisecond range on timestamp, taken from the two Date
        // values, which must be non-null because getTime is called on them.
        String tableName = System.getProperty("apm.gov.storage.ck.eventdata.table",
                Instance.getClusterName() + "_apm_eventdata_target");

        StringBuilder sqlBuilder = new StringBuilder();
        // EXCEPT(_insert_time) is ClickHouse syntax that returns every column except that one.
        sqlBuilder.append("SELECT * EXCEPT(_insert_time) FROM ").append(tableName);
        sqlBuilder.append(" WHERE timestamp >= ").append(from.getTime())
                .append(" AND timestamp <= ").append(to.getTime());

        // 添加动态查询条件
        addCondition(sqlBuilder, "firstEventType", params.get("firstEventType"));
        addCondition(sqlBuilder, "secondEventType", params.get("secondEventType"));
        addCondition(sqlBuilder, "sceneName", params.get("sceneName"));
        addCondition(sqlBuilder, "clusterName", params.get("clusterName"));
        addCondition(sqlBuilder, "appName", params.get("appName"));
        addCondition(sqlBuilder, "appId", params.get("appId"));
        addCondition(sqlBuilder, "formId", params.get("formId"));
        addCondition(sqlBuilder, "opKey", params.get("opKey"));
        addCondition(sqlBuilder, "instanceId", params.get("instanceId"));
        addCondition(sqlBuilder, "ip", params.get("ip"));
        addCondition(sqlBuilder, "traceId", params.get("traceId"));

        addCondition(sqlBuilder, "tenantId", params.get("tenantId"));
        addCondition(sqlBuilder, "accountId", params.get("accountId"));
        addCondition(sqlBuilder, "userId", params.get("userId"));
        addCondition(sqlBuilder, "userName", params.get("userName"));

        String keyword = params.get("keyword");
        // keyword is a substring match on message. escapeSql leaves % and _ untouched, so those
        // characters in the keyword still act as LIKE wildcards.
        addLikeCondition(sqlBuilder, "message", keyword);

        sqlBuilder.append(" ORDER BY timestamp DESC");

        int limit = 1000;
        try {
            // Reuses the traceRequestCount parameter with the same fallback: missing or
            // non-numeric means 1000 rows.
            limit = Integer.parseInt(params.getOrDefault("traceRequestCount", "1000"));
        } catch (Exception ignored) {
            logger.warn("traceRequestCount is not a number: " + params.get("traceRequestCount"));
        }
        sqlBuilder.append(" LIMIT ").append(limit);

        logger.debug("buildEventDataQuery:" + sqlBuilder);
        return sqlBuilder.toString();
    }

    /**
     * 构建ApiCallData聚合查询SQL
     * 假设表名为: cluster_apm_apicalldata_target
     */
    public static String buildApiCallDataQuery(Date from, Date to,
            String apiName, String apiType) {
        // Aggregates API call rows per signature within an inclusive collectionTime range and
        // returns them most-called first.
        String tableName = System.getProperty("apm.gov.storage.ck.apicall.table",
                Instance.getClusterName() + "_apm_apicalldata_target");

        StringBuilder sb = new StringBuilder();
        // sum_time divides the summed durationMicros by 1000, and avg_time reuses the sum_time and
        // count aliases. Calls of 2000, 4000 and 6000 micros give count 3, sum_time 12 and
        // avg_time 4. any() takes appId and type from an arbitrary row of each group.
        sb.append("SELECT \n")
                .append("                signature AS apiSignature,\n")
                .append("                count() AS count,\n")
                .append("                sum(durationMicros)/1000 AS sum_time,\n")
                .append("                sum_time/count AS avg_time,\n")
                .append("                any(appId) AS appId,\n")
                .append("                any(type) AS apiType\n")
                .append("            FROM ").append(tableName);

        sb.append(" WHERE collectionTime >= ").append(from.getTime())
                .append(" AND collectionTime <= ").append(to.getTime());

        // 可选条件
        // apiName
        if (StringUtils.isNotEmpty(apiName)) {
            // A name containing @@ becomes an exact IN list, so "a@@b" gives IN ('a','b').
            // String.split drops trailing empty entries, so "a@@" gives IN ('a'), while a leading
            // @@ adds ''. A name without @@ is a substring LIKE match.
            if (apiName.contains("@@")) {
                String[] appNames = apiName.split("@@");
                sb.append(" AND signature IN (");
                for (int i = 0; i < appNames.length; i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append("'").append(escapeSql(appNames[i])).append("'");
                }
                sb.append(")");
            } else {
                sb.append(" AND signature LIKE '%").append(escapeSql(apiName)).append("%'");
            }
        }

        // type
        addCondition(sb, "type", apiType);

        // The row cap comes from the integer system property monitor.apicall.limit.es.count and is
        // 2000 when that property is unset or not an integer. The same property caps the detail
        // query below.
        sb.append(" GROUP BY signature ORDER BY count DESC");

        // 限制最大条数
        sb.append(" LIMIT ").append(Integer.getInteger("monitor.apicall.limit.es.count", 2000));

        logger.debug("buildApiCallDataQuery:" + sb);
        return sb.toString();
    }

    /**
     * 构建ApiCallData特定API详情查询
     * 假设表名为: cluster_apm_apicalldata_target
     */
    public static String buildApiCallDetailQuery(Date from, Date to, String apiName) {
        // Lists raw call rows for exactly one signature, newest collectionTime first.
        String tableName = System.getProperty("apm.gov.storage.ck.apicall.table",
                Instance.getClusterName() + "_apm_apicalldata_target");

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * EXCEPT(_insert_time) FROM ").append(tableName);

        // Here apiName is always compared by equality, never split or LIKE-matched. A null apiName
        // is written by StringBuilder as the text null inside the quotes.
        sb.append(" WHERE collectionTime >= ").append(from.getTime())
                .append(" AND collectionTime <= ").append(to.getTime());

        // apiName
        sb.append(" AND signature ='").append(escapeSql(apiName)).append("'");

        sb.append(" ORDER BY collectionTime DESC");
        sb.append(" LIMIT ").append(Integer.getInteger("monitor.apicall.limit.es.count", 2000));

        logger.debug("buildApiCallDetailQuery:" + sb);
        return sb.toString();
    }

    /**
     * 构建服务实例拓扑图的底层查询
     * 假设表名为: cluster_apm_serviceinstancerelation_target
     */
    public static String buildTopoServiceInstancesQuery(Date from, Date to, String source, String target,
            String minDuration) {
        // Aggregates calls from one source service to one target service into instance-to-instance
        // pairs at or above a minimum duration, busiest pairs first, with at most 2000 rows.
        String tableName = System.getProperty("apm.gov.storage.ck.servicerelation.table",
                Instance.getClusterName() + "_apm_serviceinstancerelation_target");

        // minDuration is required and multiplied by 1000, so "50" gives durationMicros >= 50000.
        // Null or non-numeric text throws before any SQL is built.
        long minDurationMicros = Long.parseLong(minDuration) * 1000;
        long fromTime = from.getTime();
        long toTime = to.getTime();

        // The %d slots take the three longs directly, and only the two service names are escaped.
        // The time window on timestamp is inclusive via BETWEEN.
        String sql = String.format(
                "SELECT   srcServiceInstanceId AS src_instance,   descServiceInstanceId AS dest_instance,   destServiceType,   protocol,   destComponent,   avg(durationMicros) AS avg_time,   count() AS call_count FROM %s WHERE timestamp BETWEEN %d AND %d   AND durationMicros >= %d   AND srcService = '%s'   AND descService = '%s' GROUP BY src_instance, dest_instance, destServiceType, protocol, destComponent ORDER BY call_count DESC LIMIT 2000",
                tableName,
                fromTime, toTime, minDurationMicros,
                escapeSql(source), escapeSql(target)
        );

        logger.debug("buildTopoServiceInstancesQuery:" + sql);
        return sql;
    }

    /**
     * Returns raw relation rows for an instance pair within an inclusive time range and above a
     * minimum duration, with an optional checked sort and a row count chosen by the caller.
     */
    public static String buildTopoServiceInstancesDetailsQuery(Date from, Date to,
            String source, String target, String orderType,
            int topLine, int usedTime, String rangeOrder) {
        String tableName = System.getProperty("apm.gov.storage.ck.servicerelation.table",
                Instance.getClusterName() + "_apm_serviceinstancerelation_target");

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * EXCEPT(_insert_time) FROM ").append(tableName);

        sql.append(" WHERE timestamp >= ").append(from.getTime())
                .append(" AND timestamp <= ").append(to.getTime());

        // usedTime is compared directly against durationMicros, without the multiplication by 1000
        // that the other builders apply to minDuration.
        sql.append(" AND durationMicros >= ").append(usedTime);

        if (source != null && !source.isEmpty()) {
            // Each instance id is one escaped value inside the IN list. A comma in the argument
            // stays inside the quotes and does not split it into several values.
            sql.append(" AND srcServiceInstanceId IN ('").append(escapeSql(source)).append("')");
        }

        if (target != null && !target.isEmpty()) {
            sql.append(" AND descServiceInstanceId IN ('").append(escapeSql(target)).append("')");
        }

        if (orderType != null && !orderType.isEmpty()) {
            // The sort column must be one of the listed names; any other, such as "name", is
            // logged and replaced by timestamp. rangeOrder matches DESC or ASC ignoring case, and
            // any other value adds no direction. Without orderType there is no ORDER BY at all.
            if (!isValidColumnName(orderType)) {
                logger.warn("Invalid column name: " + orderType);
                orderType = "timestamp";
            }
            sql.append(" ORDER BY ").append(orderType);
            if ("DESC".equalsIgnoreCase(rangeOrder)) {
                sql.append(" DESC");
            } else if ("ASC".equalsIgnoreCase(rangeOrder)) {
                sql.append(" ASC");
            }
        }

        // topLine is appended unchecked, so the caller alone decides the row count.
        sql.append(" LIMIT ").append(topLine);

        logger.debug("buildTopoServiceInstancesDetailsQuery:" + sql);
        return sql.toString();
    }

    /**
     * Two common table expressions with identical filters are joined on the source service name.
     * One collects each source service's distinct instances; the other holds per-destination call
     * statistics.
     */
    public static String buildTopoQuery(Date from, Date to, String source, String minDuration) {
        // This reads the property key apm.gov.storage.ck.serviceinstancerelation.table, which
        // differs from the key used by the two instance builders above, although the default table
        // name is the same.
        String tableName = System.getProperty("apm.gov.storage.ck.serviceinstancerelation.table",
                Instance.getClusterName() + "_apm_serviceinstancerelation_target");

        StringBuilder sql = new StringBuilder();
        sql.append("WITH src_services AS (\n")
                .append("    SELECT \n")
                .append("        srcService AS src_service,\n")
                .append("        srcServiceType AS src_service_type,\n")
                .append("        groupUniqArray(srcServiceInstanceId) AS src_instances_array\n")
                .append("    FROM ").append(tableName).append("\n")
                .append("    WHERE timestamp >= ").append(from.getTime()).append("\n")
                .append("      AND timestamp <= ").append(to.getTime());

        // Both CTEs get the same optional filters, so the instance lists and the call statistics
        // cover the same rows. "10" gives durationMicros >= 10000.
        if (minDuration != null && !minDuration.isEmpty()) {
            sql.append("\n      AND durationMicros >= ").append(Long.parseLong(minDuration) * 1000);
        }

        if (source != null && !source.isEmpty()) {
            sql.append("\n      AND srcService = '").append(escapeSql(source)).append("'");
        }

        sql.append("\n    GROUP BY src_service, src_service_type\n")
                .append("),\n")
                .append("dest_services AS (\n")
                .append("    SELECT \n")
                .append("        srcService,\n")
                .append("        descService AS dest_service,\n")
                .append("        destServiceType AS dest_service_type,\n")
                .append("        protocol,\n")
                .append("        avg(durationMicros) AS avg_time,\n")
                .append("        count() AS call_count,\n")
                .append("        groupUniqArray(descServiceInstanceId) AS dest_instances_array\n")
                .append("    FROM ").append(tableName).append("\n")
                .append("    WHERE timestamp >= ").append(from.getTime()).append("\n")
                .append("      AND timestamp <= ").append(to.getTime());

        if (minDuration != null && !minDuration.isEmpty()) {
            sql.append("\n      AND durationMicros >= ").append(Long.parseLong(minDuration) * 1000);
        }

        if (source != null && !source.isEmpty()) {
            sql.append("\n      AND srcService = '").append(escapeSql(source)).append("'");
        }

        // Two arrayJoin calls in one SELECT yield every combination of source and destination
        // instance. For example, 2 source and 3 destination instances give 6 rows, each repeating
        // avg_time and call_count with counts 2 and 3. Empty destination services are dropped in
        // the join, and LIMIT 2000 counts the expanded rows.
        sql.append("\n    GROUP BY srcService, dest_service, dest_service_type, protocol\n")
                .append(")\n")
                .append("SELECT \n")
                .append("    s.src_service,\n")
                .append("    s.src_service_type,\n")
                .append("    arrayJoin(s.src_instances_array) AS src_instances,\n")
                .append("    length(s.src_instances_array) AS src_instance_count,\n")
                .append("    d.dest_service,\n")
                .append("    d.dest_service_type,\n")
                .append("    d.protocol,\n")
                .append("    d.avg_time,\n")
                .append("    d.call_count,\n")
                .append("    arrayJoin(d.dest_instances_array) AS dest_instances,\n")
                .append("    length(d.dest_instances_array) AS dest_instance_count\n")
                .append("FROM src_services s\n")
                .append("JOIN dest_services d ON s.src_service = d.srcService AND d.dest_service != ''\n")
                // 增加结果限制
                .append("LIMIT 2000");

        logger.debug("buildTopoQuery:" + sql);
        return sql.toString();
    }

    /**
     * Returns per-resource counts, sums and maxima of the QPS, averageRt and thread columns for
     * one app within an inclusive timestamp range. appName is mandatory; tenantId, instanceId and
     * a substring match on resource are optional.
     */
    public static String buildArmorLinkDataQuery(Date startDate, Date endDate, String tenantId, String appName,
            String instanceId, String resource) {
        String tableName = System.getProperty("apm.gov.storage.ck.armorlinkdata.table",
                Instance.getClusterName() + "_apm_armorlinkdata_target");

        StringBuilder sql = new StringBuilder();

        // 构建主查询
        sql.append("SELECT\n")
                .append("    resource,\n")
                .append("    count() AS doc_count,\n")
                .append("    sum(averageRt) AS sum_averageRt,\n")
                .append("    max(averageRt) AS max_averageRt,\n")
                .append("    sum(blockQps) AS sum_blockQps,\n")
                .append("    max(blockQps) AS max_blockQps,\n")
                .append("    sum(exceptionQps) AS sum_exceptionQps,\n")
                .append("    max(exceptionQps) AS max_exceptionQps,\n")
                .append("    sum(passQps) AS sum_passQps,\n")
                .append("    max(passQps) AS max_passQps,\n")
                .append("    sum(totalQps) AS sum_totalQps,\n")
                .append("    sum(threadNum) AS sum_threadNum,\n")
                .append("    max(threadNum) AS max_threadNum\n")
                .append("FROM ").append(tableName).append(" \n")
                .append("WHERE timestamp >= ").append(startDate.getTime()).append("\n")
                .append("  AND timestamp <= ").append(endDate.getTime()).append("\n")
                .append("  AND appName = '").append(escapeSql(appName)).append("'\n");

        // These helpers emit their own leading space, so their clauses follow the
        // newline-terminated appName line.
        addCondition(sql, "tenantId", tenantId);
        addCondition(sql, "instanceId", instanceId);
        addLikeCondition(sql, "resource", resource);

        // 按 resource 分组
        sql.append("GROUP BY resource\n");

        // 限制返回结果
        sql.append("LIMIT 20000");

        logger.debug("buildArmorLinkDataQuery:" + sql);
        return sql.toString();
    }

    /**
     * Reads raw multitenant rows for the ips and resources or accounts listed in params, within
     * the parsed date range, newest first. params must hold start and a List<String> under
     * metrics; if metrics is missing, the loop throws NullPointerException.
     */
    public static String buildTenantMetricsDataQuery(Map<String, Object> params) throws ParseException {
        String tableName = System.getProperty("apm.gov.storage.ck.multitenant.table",
                Instance.getClusterName() + "_apm_multitenant_target");

        StringBuilder sql = new StringBuilder();

        // 构建基础查询
        sql.append("SELECT * EXCEPT(_insert_time) FROM ").append(tableName);

        // 解析日期范围
        long[] dateRange = parseDateRange(params);
        long startDate = dateRange[0];
        long endDate = dateRange[1];

        // 获取查询维度和资源列表
        Object dimension = params.get("dimension");
        String queryDimension = dimension != null ? String.valueOf(dimension) : "resource";
        List<String> metrics = (List<String>) params.get("metrics");

        Set<String> ips = new HashSet<>(16);
        Set<String> sources = new HashSet<>(16);

        for (String metric : metrics) {
            // Each metric is split on hyphens: "hostA-res1" gives ip hostA and source res1.
            // Segments after the second are ignored, and an entry without a hyphen throws
            // ArrayIndexOutOfBoundsException. Because the two sets are filtered separately, any
            // listed ip matches any listed source, not only its original partner.
            String[] strings = metric.split("-");
            ips.add(strings[0]);
            sources.add(strings[1]);
        }

        // 构建 WHERE 条件
        sql.append(" WHERE timestamp >= ").append(startDate);
        sql.append(" AND timestamp <= ").append(endDate);

        // ip 条件 - 使用 IN 查询
        if (!ips.isEmpty()) {
            // HashSet order is unspecified, so the order of values inside IN can change between
            // runs without changing the result.
            sql.append(" AND ip IN (");
            sql.append(ips.stream()
                    .map(ip -> "'" + escapeSql(ip) + "'")
                    .collect(Collectors.joining(",")));
            sql.append(")");
        }

        // 资源条件 - 根据维度使用 IN 查询
        if (!sources.isEmpty()) {
            // Only the exact string resource selects resourceName; every other dimension value
            // filters on accountId.
            String fieldName = "resource".equals(queryDimension) ? "resourceName" : "accountId";
            sql.append(" AND ").append(fieldName).append(" IN (");
            sql.append(sources.stream()
                    .map(s -> "'" + escapeSql(s) + "'")
                    .collect(Collectors.joining(",")));
            sql.append(")");
        }

        // 添加排序和限制
        int limit = Integer.getInteger("monitor.query.metrics.size", 2000);
        // The configured size is capped at 10000: a property of 50000 gives LIMIT 10000, and an
        // unset property gives 2000.
        limit = Math.min(limit, 10000);
        sql.append(" ORDER BY timestamp DESC LIMIT ").append(limit);

        logger.debug("buildTenantMetricsDataQuery:" + sql);
        return sql.toString();
    }

    /**
     * 构建获取所有实例和ip信息的查询SQL
     * 假设表名为: cluster_apm_metrics_target
     */
    public static String buildGetAllInstanceQuery(Map<String, Object> params) throws ParseException {
        // Returns one row per instanceId seen in the date range, holding that instance's last-seen
        // app name and ip, limited by the same capped size.
        String tableName = System.getProperty("apm.gov.storage.ck.metrics.table",
                Instance.getClusterName() + "_apm_metrics_target");

        StringBuilder sql = new StringBuilder();

        // 解析日期范围
        long[] dateRange = parseDateRange(params);
        long startDate = dateRange[0];
        long endDate = dateRange[1];

        int querySize = Integer.getInteger("monitor.query.metrics.size", 2000);
        querySize = Math.min(querySize, 10000);

        // 构建查询
        sql.append("SELECT anyLast(appName) as appName, anyLast(ip) as ip FROM ").append(tableName);
        sql.append(" WHERE timestamp >= ").append(startDate).append(" AND timestamp <= ").append(endDate);
        sql.append(" GROUP BY instanceId").append(" LIMIT ").append(querySize);

        logger.debug("buildGetAllInstanceQuery:" + sql);
        return sql.toString();
    }

    /**
     * 构建获取资源指标数据的查询SQL
     * 假设表名为: cluster_apm_metrics_target
     */
    public static String buildGetMetricsQuery(Map<String, Object> params, String ip) throws ParseException {
        // 假设表名
        String tableName = System.getProperty("apm.gov.storage.ck.metrics.table",
                Instance.getClusterName() + "_apm_metrics_target");

        // 解析日期范围
        long[] dateRange = parseDateRange(params);
        // Fetches gauge-type metric rows for a single ip within the parsed date range, newest
        // first, limited by the capped size. A null ip becomes the text null in the comparison.
        long start = dateRange[0];
        long end = dateRange[1];

        int querySize = Integer.getInteger("monitor.query.metrics.size", 2000);
        querySize = Math.min(querySize, 10000);

        // 构建查询SQL
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT * EXCEPT(_insert_time) ")
                .append("FROM ").append(tableName).append(" ")
                .append("WHERE metrics_type = 'gauge' ")
                .append("AND timestamp >= ").append(start).append(" ")
                .append("AND timestamp <=").append(end).append(" ")
                .append("AND ip ='").append(escapeSql(ip)).append("' ")
                .append("ORDER BY timestamp DESC ")
                .append("LIMIT ").append(querySize);

        String sql = sqlBuilder.toString();
        logger.debug("buildGetMetricsQuery:" + sql);
        return sql;
    }

    /**
     * 解析日期范围
     */
    private static long[] parseDateRange(Map<String, Object> params) throws ParseException {
        // Returns {start, end} in epoch milliseconds. start is required: a missing entry throws
        // NullPointerException, and bad text throws ParseException. A non-empty end is parsed the
        // same way; otherwise end is the current time.
        long[] ret = new long[2];
        // The Z is a quoted literal, so the text is read in the JVM default time zone. A new
        // formatter is created on each call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        String start = params.get("start").toString();
        Object endStr = params.get("end");
        long end = endStr != null && !StringUtils.isEmpty(endStr.toString())
                ? dateFormat.parse(endStr.toString()).getTime() + 28800000  // 8小时时区调整
                : new Date().getTime();
        // Both parsed bounds get 28,800,000 ms (8 hours) added, but the current-time fallback for
        // end does not.
        ret[0] = dateFormat.parse(start).getTime() + 28800000;  // 8小时时区调整
        ret[1] = end;

        return ret;
    }

    /**
     * 添加API名称查询条件
     */
    private static void addApiNameCondition(StringBuilder sb, String apiName) {
        // The two branches exclude each other on whether tags holds APICall.signature. A span is
        // matched on its signature tag when it has one, and on its name column only otherwise;
        // both are substring matches.
        if (StringUtils.isEmpty(apiName)) {
            return;
        }

        String apiNameCondition = "(mapContains(tags, 'APICall.signature') AND tags['APICall.signature'] LIKE '%"
                + escapeSql(apiName) + "%')";
        String nameCondition = "(NOT mapContains(tags, 'APICall.signature') AND name LIKE '%"
                + escapeSql(apiName) + "%')";

        sb.append(" AND (").append(apiNameCondition).append(" OR ").append(nameCondition).append(")");
    }

    /**
     * 添加APPID查询条件
     */
    private static void addAppIdCondition(StringBuilder sb, String appId) {
        // appId is a substring match against tags['appId'], or against tags['APICall.appId'] only
        // when the appId tag is absent.
        if (StringUtils.isEmpty(appId)) {
            return;
        }

        String appIdCondition = "(mapContains(tags, 'appId') AND tags['appId'] LIKE '%"
                + escapeSql(appId) + "%')";
        String apiCallCondition = "(NOT mapContains(tags, 'appId') AND mapContains(tags, 'APICall.appId') AND tags['APICall.appId'] LIKE '%"
                + escapeSql(appId) + "%')";

        // The test is "web".contains(appId), which is true when appId is any substring of web,
        // such as "w", "eb" or "web". In that case spans with neither tag also match. "webapp" is
        // not such a substring, so it gets only the two tag checks.
        if ("web".contains(appId)) {
            String notExistsCondition = "(NOT mapContains(tags, 'appId') AND NOT mapContains(tags, 'APICall.appId'))";
            sb.append(" AND (").append(appIdCondition).append(" OR ")
                    .append(apiCallCondition).append(" OR ").append(notExistsCondition).append(")");
        } else {
            sb.append(" AND (").append(appIdCondition).append(" OR ").append(apiCallCondition).append(")");
        }
    }

    /**
     * 添加普通查询条件
     */
    private static void addCondition(StringBuilder sb, String field, String value) {
        // Only the value is escaped; field is inserted verbatim, which is why callers pass fixed
        // column names. Null and empty values add nothing.
        if (StringUtils.isNotEmpty(value)) {
            sb.append(" AND ").append(field).append(" = '").append(escapeSql(value)).append("'");
        }
    }

    /**
     * 添加模糊查询条件
     */
    private static void addLikeCondition(StringBuilder sb, String field, String value) {
        if (StringUtils.isNotEmpty(value)) {
            // Wraps the escaped value in % on both sides for a contains match. Any % or _ inside
            // the value still acts as a wildcard.
            sb.append(" AND ").append(field).append(" LIKE '%").append(escapeSql(value)).append("%'");
        }
    }

    /**
     * 添加Map类型条件
     */
    private static void addMapCondition(StringBuilder sb, String mapField, String key, String value) {
        // Compares one key of a map column, producing for example tags['userName'] = 'x'. mapField
        // and key are inserted verbatim, and only the value is escaped.
        if (StringUtils.isNotEmpty(value)) {
            sb.append(" AND ").append(mapField).append("['")
                    .append(key).append("'] = '")
                    .append(escapeSql(value)).append("'");
        }
    }

    /**
     * SQL字符串转义
     */
    private static String escapeSql(String input) {
        // Null is returned as null, which StringBuilder.append then writes as the text null.
        if (input == null)
            return null;
        return input
                .replace("\\", "\\\\")
                .replace("'", "''")
                .replace(";", "\\;")
                .replace("/*", "\\/\\*")
                .replace("*/", "\\*\\/");
    }

    /**
     * 验证列名是否合法（防止SQL注入）
     */
    private static boolean isValidColumnName(String columnName) {
        // Accepts only five exact, case-sensitive names. timestamp is among them, which is why the
        // caller can fall back to it. The set is rebuilt on every call.
        if (columnName == null)
            return false;
        Set<String> allowedColumns = new HashSet<>(Arrays.asList(
                "instanceId", "timestamp", "durationMicros",
                "srcServiceInstanceId", "descServiceInstanceId"));
        return allowedColumns.contains(columnName);
    }
}
