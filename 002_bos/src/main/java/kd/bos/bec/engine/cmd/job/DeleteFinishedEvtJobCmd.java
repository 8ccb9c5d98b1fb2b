/*
 * Deletes finished event-center job records and event logs in bounded time windows, so each run
 * clears at most a few days of history. The window start, its length in days and the retention
 * period are stored as JSON in a wf_confcenter row. getValue seeds or refreshes that row,
 * getFieldsFromHisprocByTime turns it into a window and collects IDs, and deleteEventClosedJob
 * removes them in one new transaction. The window only moves forward when every matching row fit
 * under a configured maximum count, so a busy window is worked through over several runs.
 */
package kd.bos.bec.engine.cmd.job;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.BecSystemParamterUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class DeleteFinishedEvtJobCmd implements Command<Void> {

    private Log log = LogFactory.getLog(getClass());
    private static final String KEY_DELETEEVENTCLOSEDJOB = "bec.schedule.deleteEventClosedJob";
    private static final String VALUE_RETENTIONTIME = "retentionTime";
    private static final String VALUE_STARTINGTIME = "startingTime";
    private static final String VALUE_SCOPE = "scope";
    private static final String ENDTIME = "endtime";
    private static final String VALUE = "value";
    private static final String KEY = "key";
    private static final String RETENTIONTIME="retentiontime";

    /**
     * Read once, when the command is built. Whenever the stored retention differs from this system
     * parameter, getValue overwrites the stored value with it, so the system parameter always
     * takes precedence.
     */
    Integer sysParam = BecSystemParamterUtils.getRetentionTime();

    @Override
    public Void execute(CommandContext commandContext) {
        deleteEventClosedJob();
        return null;
    }

    private void deleteEventClosedJob() {
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("rootJobId");
        // Gives the first window start: the earliest end time among completed or errored job
        // records. It is used only when no config row exists yet.
        String timeSql = "SELECT MIN(FENDTIME) FENDTIME FROM T_EVT_JOBRECORD WHERE FSTATE in ('completed','errored') and FENDTIME is not null ;";
        // Gives the latest end time of finished records. Minus the retention days, this is the
        // newest moment that may be deleted.
        String maxDeleteSql = "SELECT MAX(FENDTIME) FENDTIME FROM T_EVT_JOBRECORD WHERE FSTATE in ('completed','errored');";

        Map<String, Object> returnData = getFieldsFromHisprocByTime("rootJobId", timeSql, KEY_DELETEEVENTCLOSEDJOB,maxDeleteSql,"evt_job");

        if (returnData != null) {

            DynamicObjectCollection jobRecordIds = (DynamicObjectCollection) returnData.get("jobRecordIds");
            DynamicObjectCollection logIds = (DynamicObjectCollection) returnData.get("logIds");

            // Both collections are null when the window was not yet old enough to delete, so that
            // case also ends here.
            if ((null == jobRecordIds || jobRecordIds.isEmpty()) && (null == logIds || logIds.isEmpty())) {
                log.info("没有需要处理的业务ID！");
                return;
            }
            // Each ID is wrapped in a one-element array because each batch row binds a single
            // parameter.
            List<Object[]> rootJobIdList = new ArrayList<>(16);
            if (jobRecordIds != null) {
                for (int i = 0; i < jobRecordIds.size(); i++) {
                    Long rootJobId = (Long) jobRecordIds.get(i).get("rootJobId");
                    rootJobIdList.add(new Long[] {rootJobId});
                }
            }
            List<Object[]> logIdList = new ArrayList<>(logIds.size());
            for (int i = 0; i < logIds.size(); i++) {
                Long logId = (Long) logIds.get(i).get("id");
                logIdList.add(new Long[] {logId});
            }
            log.info("调度任务 DeleteEventRuntimeDatasTask 开始执行：");
            // Both deletes share a separate new transaction. A failure in either marks it for
            // rollback, so neither table is left half cleaned, and the error is logged rather than
            // thrown. The advanced window start was already saved before this point, outside this
            // transaction.
            TXHandle handle = TX.requiresNew();
            try {
                String sql = "DELETE FROM T_EVT_LOG WHERE FID = ?;";
                WfUtils.executeBatch(sql, logIdList, 1000);
                log.info("删除表T_EVT_LOG已结束事件记录...");

                sql = "DELETE FROM T_EVT_JOBRECORD WHERE FROOTJOBID = ?;";
                // Deleting by root job ID removes every record that shares that root, whatever its
                // own end time or state.
                WfUtils.executeBatch(sql, rootJobIdList, 1000);
                log.info("删除表T_EVT_JOBRECORD中已结束事件 的记录...");
            } catch (Exception e) {
                handle.markRollback();
                log.error(String.format("删除已结束事件JobRecord和EventLog出错！ %s", WfUtils.getExceptionStacktrace(e)));
            } finally {
                handle.close();
            }
        }
    }

    /**
     * 获取指定表时间范围内的指定字段数据
     *
     * @param selectFields 需要查询的业务数据字段
     * @param timeSql      时间字段查询sql
     * @param key          事件中心确认是否已初始化此参数
     * @param sql 最大可删除时间sql
     * @param formid 对应数据表formid
     */
    private Map<String, Object> getFieldsFromHisprocByTime(String selectFields, String timeSql, String key,String sql,String formid) {

        // Returns null when no config could be seeded or no finished record exists. The caller
        // treats null as nothing to do.
        Map<String, Object> returndata = new HashMap<>();
        // Scope 3 is the window length in days that is written when the config row is first
        // seeded.
        Map<String, Object> value = getValue(key, 3, timeSql, "FENDTIME");
        if (value == null || value.isEmpty()) {
            return null;
        }

        Long startingTime = (Long) value.get(VALUE_STARTINGTIME);
        Integer scope = (Integer) value.get(VALUE_SCOPE);
        Integer retentionTime = (Integer) value.get(VALUE_RETENTIONTIME);

        // Example: a startingTime of 1 March 00:00 with scope 3 gives an endTime of 4 March 00:00,
        // so the window is [1 March, 4 March).
        Date endTime = getTargetTime(startingTime, scope);

        Long timeStamp=getMaxDeleteTime(sql,"FENDTIME");

        if (null==timeStamp){
            return null;
        }

        // Example: a latest end time of 10 April with retention 30 gives 11 March. That is after
        // the 4 March window end, so the window is processed. If the result were 4 March or
        // earlier, nothing is queried and both collections stay null.
        Date maxDeleteTime = getTargetTime(timeStamp, -(retentionTime));

        DynamicObjectCollection jobRecordIds = null;
        DynamicObjectCollection logIds = null;
        if (maxDeleteTime.compareTo(endTime)>0){
            log.info("最大可删除时间>此次要删除的最后时间");
            Date startingDate = new Date(startingTime);
            QFilter filter0 = new QFilter(ENDTIME, "is not null", null);
            QFilter filter1 = new QFilter(ENDTIME, ">=", startingDate);
            QFilter filter2 = new QFilter(ENDTIME, "<", endTime);
            QFilter filter3 = new QFilter("state", "in",new String[]{"completed","errored"});
            QFilter[] jobRecordFilters = new QFilter[]{filter0, filter1, filter2,filter3};
            jobRecordIds = QueryServiceHelper.query(formid, selectFields, jobRecordFilters, "endtime asc");

            // Logs are chosen by creation date alone, with no link to job state or job ID.
            QFilter filter4 = new QFilter("createdate", ">=", startingDate);
            QFilter filter5 = new QFilter("createdate", "<", endTime);
            QFilter[] logFilters = new QFilter[]{filter4, filter5};
            logIds = QueryServiceHelper.query("evt_log", "id", logFilters);

            QFilter[] selectValueFilters = new QFilter[]{new QFilter(KEY, "=", "deleteEventClosedJobMaxCount")};
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_confcenter",VALUE,selectValueFilters);
            // The cap comes from a separate wf_confcenter row keyed deleteEventClosedJobMaxCount,
            // whose value is parsed as an integer.
            Integer maxcount = Integer.valueOf(dynamicObject.get(VALUE).toString());

            // The full result is fetched first only to measure its size. When it exceeds the cap,
            // it is fetched again with a row limit, keeping the oldest end times.
            boolean jobRecordsCapped = jobRecordIds.size() > maxcount;
            if (jobRecordsCapped) {
                jobRecordIds = QueryServiceHelper.query("DeleteFinishedEvtJobRecordCmd", formid, selectFields, jobRecordFilters, "endtime asc", maxcount);
            }

            // The stored start moves to endTime only when all job records and all logs of the
            // window fit under the cap. Otherwise the same window is read again on the next run.
            if (logIds.size() > maxcount) {
                // Logs over the cap are re-read oldest first, limited to maxcount rows, and the
                // stored start is left unchanged.
                logIds = QueryServiceHelper.query("DeleteFinishedEvtLogCmd", "evt_log", "id", logFilters, "createdate asc", maxcount);
            } else if (!jobRecordsCapped) {
                // The whole JSON value is rewritten with the same scope and retention; only the
                // start moves to endTime.
                HashMap<String, Object> valuMap = new HashMap<>(3);
                valuMap.put(VALUE_STARTINGTIME, endTime.getTime());
                valuMap.put(VALUE_SCOPE, scope);
                valuMap.put(VALUE_RETENTIONTIME, retentionTime);
                updateValue(key, valuMap);
            }
            }

        returndata.put("jobRecordIds", jobRecordIds);
        returndata.put("logIds", logIds);
        returndata.put("startTime", startingTime);
        returndata.put("endTime", endTime.getTime());

        return returndata;
    }

    /**
     * 读取事件中心定时清理参数，不存在时进行预制，保留时间与系统参数不一致时进行更新
     */
    private Map<String, Object> getValue(String key, int scope, String timeSql, String findValue) {

        // Looks up the cleanup config row by its key.
        QFilter selectValueFilter = new QFilter(KEY, "=", key);
        QFilter[] selectValueFilters = new QFilter[]{selectValueFilter};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("wf_confcenter",
            String.format("%s,%s", KEY, VALUE), selectValueFilters);

        if (dynamicObject == null) {
            Date startingTime = null;
            // If no finished record has an end time, MIN returns null and the method returns null
            // without saving, so the next run tries to seed again.
            try (DataSet ds = DB.queryDataSet("wf.engine.selectHiprocinstTime", DBRoute.workflow, timeSql, null);) {
                Iterator<Row> iter = ds.iterator();
                if (iter.hasNext()) {
                    Row row = iter.next();
                    startingTime = row.getDate(findValue);
                    log.info("表中没有可以事件中心定时清理的参数数据，需要进行预制。查询到的T_EVT_JOBRECORD表中的最小时间为："+startingTime);
                    log.info("对于事件中心日志的保留时间，系统参数中设置的值为："+sysParam);
                }
            }
            if (null == startingTime) {
                return null;
            }
            // 未预制定时清理的参数时，根据T_EVT_JOBRECORD表中的最小时间为起始时间进行日期clear
            Map<String, Object> valueMap = new HashMap<>(3);
            // Stored as epoch milliseconds, the form getFieldsFromHisprocByTime casts to Long.
            valueMap.put(VALUE_STARTINGTIME, startingTime.getTime());
            valueMap.put(VALUE_SCOPE, scope);
            valueMap.put(VALUE_RETENTIONTIME, sysParam);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("wf_confcenter");
            DynamicObject dynObj = new DynamicObject(mainEntityType);
            dynObj.set(KEY, key);
            dynObj.set(VALUE, JSONObject.toJSONString(valueMap));
            DynamicObject[] dynObjs = new DynamicObject[]{dynObj};
            SaveServiceHelper.save(dynObjs);
            return valueMap;
        }

        Object dynamicObjectValue = dynamicObject.get(VALUE);
        log.info("表中已经存在事件中心定时清理的参数数据。参数为"+dynamicObjectValue.toString());
        Map<String, Object> timeMap = SerializationUtils
            .fromJsonString(dynamicObjectValue.toString(), Map.class);

        // Going through String.valueOf accepts whatever numeric type the JSON parser produced for
        // the retention value.
        Integer day = Integer.valueOf(String.valueOf(timeMap.get(VALUE_RETENTIONTIME)));
        log.info(String.format("表中默认保留  %s 天。",day));
        log.info(String.format("系统参数默认保留  %s 天。",sysParam));

        // When the values match, the stored JSON is parsed again and returned as it is. Otherwise
        // only the retention is replaced with the system parameter and the row is updated, keeping
        // the current start and scope.
        if (day.equals(sysParam)){
            return SerializationUtils.fromJsonString(dynamicObject.get(VALUE).toString(), Map.class);
        }else {
            timeMap.put(VALUE_RETENTIONTIME,sysParam);
            dynamicObject.set(VALUE, JSONObject.toJSONString(timeMap));
            SaveServiceHelper.update(dynamicObject);
            return timeMap;
        }
    }

    /**
     * Adds whole days, and a negative scope moves backwards. Calendar.add carries over month and
     * year ends, so 30 December plus 3 days gives 2 January.
     */
    private Date getTargetTime(Long time, int scope) {

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(Calendar.DAY_OF_YEAR, scope);

        return c.getTime();
    }

    /**
     * Returns null when the query yields no row or MAX is null because there are no completed or
     * errored records. That null stops the whole run.
     */
    private Long getMaxDeleteTime(String sql, String findValue){

        Date timeStamp=null;
        try (DataSet ds = DB.queryDataSet("wf.engine.CalculateMaximumTime", DBRoute.workflow, sql, null);) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                Row row = iter.next();
                timeStamp = row.getDate(findValue);
            }
        }
        if (null==timeStamp){
            return null;
        }
        return timeStamp.getTime();
    }

    /**
     * Loads the row by key, creates a new one when it is absent, and replaces its entire value
     * with the given map.
     */
    private void updateValue(String key,HashMap<String, Object> valueMap) {

        QFilter selectValueFilter = new QFilter(KEY, "=", key);
        QFilter[] selectValueFilters = new QFilter[]{selectValueFilter};
        DynamicObject value = BusinessDataServiceHelper.loadSingle("wf_confcenter",
                String.format("id,%s", VALUE),selectValueFilters);
        if (value == null) {
            value = new DynamicObject(EntityMetadataCache.getDataEntityType("wf_confcenter"));
            value.set(KEY, key);
        }
        value.set(VALUE, JSONObject.toJSONString(valueMap));
        DynamicObject[] dynObjs = new DynamicObject[]{value};
        SaveServiceHelper.save(dynObjs);
        log.info("t_wf_confcenter表中更新后的事件参数为"+value.toString());
    }

}
