/*
 * Cleans up workflow data for finished process instances, then trims the failed-job table and any
 * configured r3 tables. The closed-job and failed-job steps each keep a cursor in a wf_confcenter
 * record, a JSON map of startingTime, scope and retentionTime. getValue reads or seeds that
 * cursor, getFieldsFromHisprocByTime or deleteFailedJob picks one time window, and updateValue
 * moves the cursor past it. Finished instances in the window give business keys and instance ids,
 * which drive row deletions across many tables and the moving of timer, dead-letter and WeLink
 * data into the failed-job table. The r3 step deletes up to a configured number of rows per table
 * on each run.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.DeleteMovedDeadLetterJobListener;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;

/**
 * @description 删除已完成的流程数据
 */
public class DeleteFinishedProcessDatasCmd implements Command<Void> {

	private Log log = LogFactory.getLog(getClass());

	/**
	 * Config key of the cursor that selects finished process instances by end time; the stored
	 * value is the JSON map read by getValue.
	 */
	private static final String KEY_DELETECLOSEDJOB = "workflow.schedule.deleteClosedJob";

	/**
	 * Config key of the separate cursor for t_wf_failedjob, which moves along FOCCURRENCETIME.
	 */
	private static final String KEY_DELETEFAILEDJOB = "workflow.schedule.deletefailedJob";

	/**
	 * 持久化数据存量（保留天数）
	 */
	private static final String VALUE_RETENTIONTIME = "retentionTime";

	/**
	 * 删除起始时间
	 */
	private static final String VALUE_STARTINGTIME = "startingTime";

	/**
	 * 每次删除时间范围
	 */
	private static final String VALUE_SCOPE = "scope";

	/**
	 * 查询的字段名
	 */
	private static final String ENDTIME = "endtime";
	/**
	 * Entity that stores the cursor records, looked up by their key field.
	 */
	private static final String WFCONFCENTER = "wf_confcenter";
	private static final String VALUE = "value";
	private static final String RESULT = "result";

	/**
	 * deleteClosedJob has no catch around it here, so an error it does not catch itself ends
	 * execute; the failed-job and r3 steps each get their own catch, so either can fail without
	 * stopping the other.
	 */
	@Override
	public Void execute(CommandContext commandContext) {
		//删除Job
		deleteClosedJob(commandContext);
		//删除FailedJob表配置时间段的数据
		try {
			deleteFailedJob();
		} catch (Exception e) {
			log.error(String.format("删除FailedJob失败！原因：%s", WfUtils.getExceptionStacktrace(e)));
		}
		try {
			deleteR3Tables();		// 删除r3表数据
		}catch(Exception e) {
			log.error(String.format("删除r3表数据失败！原因：%s",WfUtils.getExceptionStacktrace(e)));
		}
		return null;
	}

	/**
	 * 删除Job(包含TimerJob和DeadLetterJob)
	 *
	 * @param commandContext
	 */
	private void deleteClosedJob(CommandContext commandContext) {

		// 查询出所有已结束流程的业务id, 以","作为分隔符分隔
		// 0. 查询已结束流程实例的id集合, 用于级联删除
		StringBuilder selectFields = new StringBuilder();
		// businessKey drives the deletes keyed by business document and id drives those keyed by
		// process instance.
		selectFields.append("businessKey").append(",").append("id");
        DynamicObjectCollection finishedProcesses = getFieldsFromHisprocByTime(selectFields.toString());

        // Null means no cursor could be made, no end times exist or the window is still inside the
        // retention period; empty means the window held no usable instances.
        if(null == finishedProcesses || finishedProcesses.isEmpty()){
            log.info("没有需要处理的业务ID！");
            return;
        }
		// WfUtils.executeBatch takes one parameter array per statement run, so each key and id is
		// wrapped in its own one-element array.
		List<Object[]> businesskeyList = new ArrayList<Object[]>(finishedProcesses.size());
		StringBuilder businesskeys = new StringBuilder();
		List<Long> ids = new ArrayList<Long>(finishedProcesses.size());
		List<Object[]> idList = new ArrayList<Object[]>(finishedProcesses.size());
		for( int i = 0; i < finishedProcesses.size(); i++){
			// The comma-joined keys are pasted as they are into the IN clauses of deleteTimerJobs
			// and deleteDeadLetterJobs.
			businesskeys = businesskeys.append (finishedProcesses.get(i).get("businessKey")).append(',');
			String businesskey =(String) finishedProcesses.get(i).get("businessKey");
			businesskeyList.add(new String[]{businesskey});

			Long id = finishedProcesses.get(i).getLong("id");
			ids.add(id);
			idList.add(new Long[]{id});
		}
		// 去掉最后一个逗号
		businesskeys.deleteCharAt(businesskeys.length() - 1);
		log.info("调度任务 DeleteProcessRuntimeDatasTask 处理业务单据ID: " + businesskeys);
		// The event-log and job-record deletes share a new transaction; markRollback on error
		// makes close discard both rather than keep one.
		TXHandle handle = TX.requiresNew();
		try{
			String sql = "DELETE FROM T_WF_EVTLOG WHERE FBUSINESSKEY = ?;";
			WfUtils.executeBatch(sql, businesskeyList, 500);
			log.info("删除eventlog表已结束流程的记录...");

			// Only job records in the COMPLETED or ERRORED state are removed; records in any other
			// state stay.
			sql = "DELETE FROM T_WF_JOBRECORD WHERE FBUSINESSKEY = ? AND (FSTATE = '" + JobStateEnum.COMPLETED.getNumber()
					+ "' OR FSTATE = '" + JobStateEnum.ERRORED.getNumber() + "');";
			WfUtils.executeBatch(sql, businesskeyList, 1000);
        log.info("删除jobrecord表已结束流程的记录...");

		} catch (Exception e) {
			handle.markRollback();
			log.error(String.format("删除已结束流程Job和EventLog出错！ %s", WfUtils.getExceptionStacktrace(e)));

		} finally {
			handle.close();
		}

		// These steps run outside the transaction above, and the first exception skips every later
		// step in this block; deleteIdempotentInfos catches its own errors, so it cannot break the
		// chain.
		try {
			//删除hiuseractinst表脏数据
			deleteHiuser(idList);
			// 删除幂等性脏数据
			deleteIdempotentInfos(idList);

			//删除timerjob和deadletterjob
			deleteTimerJobs(commandContext, businesskeys);
			// Dead-letter jobs are only gathered here; the rows are removed later by a listener on
			// the command context.
			deleteDeadLetterJobs(commandContext, businesskeys);

			// WeLink待办数据移动到FailedJob
			moveWeLinkTodoDataToFailJob(ids);

			//删除云之家待办数据
			deleteYzjTodoData(idList);
			//删除条件表数据
			deleteHiConditionInst(businesskeyList);
			deleteTaskHandlerLog(idList);
			deleteHivarinst(idList);
			deleteHiparticipant(commandContext,idList);
		} catch (Exception e) {
			log.error(String.format("删除并移动Job到FailedJob失败！原因：%s", WfUtils.getExceptionStacktrace(e)));
		}
	}

	/**
	 * Language rows go first, keyed by the FIDs that QueryHiParticipantInfoCmd returns for these
	 * instances, then the main rows for the same instances.
	 */
	private void deleteHiparticipant(CommandContext commandContext,List<Object[]> idList){
	    List<Object[]> ret= new QueryHiParticipantInfoCmd(idList).execute(commandContext);

	    String batchLangSql="DELETE FROM t_wf_hiparticipant_l WHERE FID = ? ";
        WfUtils.executeBatch(batchLangSql, ret, 2000);

        // Only rows with FTASKID 0 are deleted; rows tied to a task are kept.
        String batchSql = "DELETE FROM t_wf_hiparticipant WHERE FPROCINSTID = ? and FTASKID = 0";
        WfUtils.executeBatch(batchSql, idList, 2000);
    }


    private void deleteHivarinst(List<Object[]> idList){

        // Variables named appnumber and pageParameter survive; all other variables of the instance
        // are deleted.
        String batchSql = "DELETE FROM t_wf_hivarinst WHERE FPROCINSTID = ? and fname not in ('appnumber','pageParameter') ";
        WfUtils.executeBatch(batchSql, idList, 2000);
    }

	private void deleteTaskHandlerLog(List<Object[]> procInstIds){
		String batchSql = "DELETE FROM t_wf_taskhandlelog WHERE FPROCINSTID = ?";
		WfUtils.executeBatch(batchSql, procInstIds, 1000);
	}

	private void deleteHiConditionInst(List<Object[]> businesskeyList){
		String batchSql = "DELETE FROM t_wf_hiconditioninst WHERE fbusinesskey = ?";
		WfUtils.executeBatch(batchSql, businesskeyList, 1000);
	}

	private void deleteHiuser(List<Object[]> procInstIds){
		String batchSql = "DELETE from t_wf_hiuseractinst where FPROINSTID = ?";
		WfUtils.executeBatch(batchSql, procInstIds, 1000);
	}

	/**
	 * Errors are logged with the whole id list and not thrown, so the caller goes on to the job
	 * deletes.
	 */
	private void deleteIdempotentInfos(List<Object[]> procInstIds) {
		try {
			log.info("begin delete T_WF_IDEMPOTENT: " + procInstIds);
			String sql = "DELETE FROM T_WF_IDEMPOTENT WHERE FINSTANCEID = ?;";
			WfUtils.executeBatch(sql, procInstIds, 500);
		} catch (Exception e) {
			log.error("delete T_WF_IDEMPOTENT failed! " + procInstIds);
		}
	}

	private void deleteYzjTodoData(List<Object[]> procinstidList){
		String  sql ="DELETE FROM T_WF_YZJTODO WHERE FPROCINSTID = ?;";
		WfUtils.executeBatch(sql,procinstidList,500);

	}
	/**
	 * Uses the same cursor scheme as the closed-job step under its own key; when no record exists
	 * it is seeded from the oldest FOCCURRENCETIME with a 3-day scope and 90-day retention.
	 */
	private void deleteFailedJob() {

		//获取每次删除的时间起始、范围 、持久化数据存量
		String timeSql = "SELECT MIN(FOCCURRENCETIME) FOCCURRENCETIME FROM t_wf_failedjob;";
		Map<String, Object> value = getValue(KEY_DELETEFAILEDJOB, 3, 90, timeSql, "FOCCURRENCETIME");
		// Null comes back only when no cursor record exists and the table has no FOCCURRENCETIME
		// to seed one from.
		if (value == null || value.isEmpty()) {
			log.info("Failed表中无需要处理的数据");
			return;
		}
		//删除起始时间
		Long startingTime = null;
		//每次删除范围
		Integer scope = null;
		//持久化数据存量
		Integer retentionTime = null;
		// The casts expect startingTime as Long and scope and retentionTime as Integer, the types
		// getValue puts in when it seeds a new map.
		startingTime = (Long) value.get(VALUE_STARTINGTIME);
		scope = (Integer) value.get(VALUE_SCOPE);
		retentionTime = (Integer) value.get(VALUE_RETENTIONTIME);
		// The window runs from startingTime to startingTime plus scope days.
		Date endTime = getTargetTime(startingTime, scope);

		//删除截至时间即保留存量的起始时间
		//sql获取流程实例最大时间戳;
		String maxDeleteSql = "SELECT MAX(FOCCURRENCETIME) FOCCURRENCETIME FROM t_wf_failedjob;";
		Long timeStamp = getMaxDeleteTime(maxDeleteSql, "FOCCURRENCETIME");
		if (null == timeStamp) {
			log.info("Failed表中无需要处理的数据");
			return;
		}
		//截止时间根据获得的最大时间戳减去保留存量的时间
		Date maxDeleteTime = getTargetTime(timeStamp, -retentionTime);

		// The comparison is strict, so a window ending exactly on the limit is left for a later
		// run.
		if (maxDeleteTime.compareTo(endTime) > 0) {

			// 根据条件删除failedjob表
			try {
				// BETWEEN includes both ends, so rows exactly at endTime are deleted now even
				// though they also sit at the start of the next window.
				String sql = "DELETE FROM t_wf_failedjob WHERE FOCCURRENCETIME BETWEEN  ?  AND  ? ;";
				List<Object[]> list = new ArrayList<Object[]>();
				list.add(new Date[]{new Date(startingTime), endTime});
				WfUtils.executeBatch(sql, list, 2000);
				log.info("删除FailedJob表已结束流程的记录...");
			} catch (Exception e) {
				log.error(String.format("删除FailedJob表失败！原因：%s", WfUtils.getExceptionStacktrace(e)));
			}

			// This runs after the catch, so the cursor moves to endTime whether or not the delete
			// succeeded.
			HashMap<String, Object> valuMap = new HashMap<>(3);
			valuMap.put(VALUE_STARTINGTIME, endTime.getTime());
			valuMap.put(VALUE_SCOPE, scope);
			valuMap.put(VALUE_RETENTIONTIME, retentionTime);
			updateValue(KEY_DELETEFAILEDJOB, valuMap);
		}
	}


	/**
	 * 执行sql获取指定时间字段的值(时间戳)
	 *
	 * @param sql
	 */
	private Long getMaxDeleteTime(String sql, String findValue) {
		// MAX over an empty table yields a null date, which becomes a null result; so does a query
		// that returns no row.
		Date timeStamp = null;
		try (DataSet ds = DB.queryDataSet("wf.engine.CalculateMaximumTime", DBRoute.workflow, sql, null)) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				Row row = iter.next();
				timeStamp = row.getDate(findValue);
			}
		}
		if (null == timeStamp) {
			return null;
		}
		return timeStamp.getTime();
	}


	/**
	 * @description 查询配置表中的value集合, 获取到上次删除截断的开始时间, 根据时间间隔，持久化数据保存时间，
	 * 获取需要删除的已结束流程实例，并对上次删除截断时间进行更新
	 */
	private DynamicObjectCollection getFieldsFromHisprocByTime(String selectFields) {

		// 获取每次删除的时间起始、范围 、持久化数据存量
		//sql获取流程实例最小;
		String timeSql = "SELECT MIN(FENDTIME) FENDTIME FROM T_WF_HIPROCINST;";
		// A missing cursor is seeded from the earliest FENDTIME with a 3-day scope and 10-day
		// retention.
		Map<String, Object> value = getValue(KEY_DELETECLOSEDJOB, 3, 10, timeSql, "FENDTIME");
		if (value == null || value.isEmpty()) {
			return null;
		}
		// 删除起始时间
		Long startingTime = (Long)value.get(VALUE_STARTINGTIME);
		// 每次删除范围
        Integer scope = (Integer)value.get(VALUE_SCOPE);
        // 持久化数据存量
        Integer retentionTime = (Integer)value.get(VALUE_RETENTIONTIME);
		Date endTime = getTargetTime(startingTime, scope);

		//删除截至时间即保留存量的起始时间
		//sql获取流程实例最大时间戳;
		String maxDeleteSql = "SELECT MAX(FENDTIME) FENDTIME FROM T_WF_HIPROCINST;";
		Long timeStamp = getMaxDeleteTime(maxDeleteSql, "FENDTIME");
		if (null == timeStamp) {
            return null;
		}
		//截止时间根据获得的最大时间戳减去保留存量的时间
		Date maxDeleteTime = getTargetTime(timeStamp, -retentionTime);
		DynamicObjectCollection ids = null;
		// When the window is not yet clear of retention, ids stays null and the cursor is not
		// moved.
		if (maxDeleteTime.compareTo(endTime) > 0) {
			//根据删除的时间范围查询符合条件的流程实例
			Date startingDate = new Date(startingTime);
			// This window is half-open, start included and end excluded, unlike the BETWEEN used
			// for failed jobs.
			QFilter filter0 = new QFilter(ENDTIME, "is not null", null);
			QFilter filter1 = new QFilter(ENDTIME, ">=", startingDate);
			QFilter filter2 = new QFilter(ENDTIME, "<", endTime);
			QFilter[] filters = new QFilter[]{filter0, filter1, filter2};
			ids = QueryServiceHelper.query("wf_historicalprocesses", selectFields, filters);

			// Any instance whose business key also has a historical record with no end time is
			// dropped, because the later deletes work by business key and would hit that
			// unfinished process's data.
			if(ids != null && !ids.isEmpty()) {
				Set<String>  idsSet = new HashSet<String>(ids.size());
				for( DynamicObject id : ids ) {
					idsSet.add((String)id.get("businessKey"));
				}
				QFilter filter02 = new QFilter("businessKey", "in", idsSet);
				QFilter filter12 = new QFilter(ENDTIME, "is null", null);
				QFilter[] filters2 = new QFilter[]{filter02,filter12};
				DynamicObjectCollection idsRemove = QueryServiceHelper.query("wf_historicalprocesses", "businessKey", filters2);
				Set<String>  idsReSet = new HashSet<String>();
				for(DynamicObject dynamicObject : idsRemove) {
					idsReSet.add((String) dynamicObject.get("businessKey"));
				}

				// Removal goes through the iterator so the collection can shrink while it is
				// walked.
				Iterator<DynamicObject> idsIterator = ids.iterator();
				while(idsIterator.hasNext()) {
					if(idsReSet.contains(idsIterator.next().getString("businessKey"))) {
						idsIterator.remove();
					}
				}
			}
			// The cursor moves on even when the window was empty or every instance was filtered
			// out.
			HashMap<String, Object> valuMap = new HashMap<String, Object>(3);
			valuMap.put(VALUE_STARTINGTIME, endTime.getTime());
			valuMap.put(VALUE_SCOPE, scope);
			valuMap.put(VALUE_RETENTIONTIME, retentionTime);
			updateValue(KEY_DELETECLOSEDJOB, valuMap);
		}
		return ids;
	}


	/**
	 * Loads the record for the key, or builds one with that key when none exists, then replaces
	 * its whole value with the JSON of the given map and saves it.
	 */
	private void updateValue(String key, HashMap<String, Object> valueMap) {
		QFilter selectValueFilter = new QFilter("key", "=", key);
		QFilter[] selectValueFilters = new QFilter[]{selectValueFilter};
		DynamicObject value = BusinessDataServiceHelper.loadSingle(WFCONFCENTER,
				"id,value",selectValueFilters);
		if(value == null) {
			value = new DynamicObject(EntityMetadataCache.getDataEntityType(WFCONFCENTER));
			value.set("key", key);
		}

		value.set(VALUE, JSONObject.toJSONString(valueMap));
		DynamicObject[] dynObjs = new DynamicObject[] { value };
		SaveServiceHelper.save(dynObjs);
	}

	/**
	 * Adds whole days in the default calendar and time zone; a negative scope steps back, and
	 * DAY_OF_YEAR carries across year ends.
	 */
	private Date getTargetTime(Long time, int scope) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.add(Calendar.DAY_OF_YEAR, scope);
		return c.getTime();
	}

	/**
	 * With a stored record this returns its parsed JSON, and the scope and retention arguments go
	 * unused; without one it seeds startingTime from the query's first date, saves the new record
	 * and returns it.
	 */
	private Map<String, Object> getValue(String key, int scope,  int retentionTime, String timeSql, String findValue) {
		QFilter selectValueFilter = new QFilter("key", "=", key);
		QFilter[] selectValueFilters = new QFilter[]{selectValueFilter};
		//持久化工作流配置表对应的value值;
		DynamicObject value = QueryServiceHelper.queryOne(WFCONFCENTER, VALUE, selectValueFilters);
		if (null == value) {
			Map<String, Object> valueMap = new HashMap<>(3);
			Date startingTime = null;
			try (DataSet ds = DB.queryDataSet("wf.engine.selectHiprocinstTime",
					DBRoute.workflow, timeSql, null)) {
				Iterator<Row> iter = ds.iterator();
	            if (iter.hasNext()) {
	                Row row = iter.next();
					startingTime = row.getDate(findValue);
	            }
			}

			// When the table has no date to seed from, nothing is saved and null is returned, so
			// the next run tries seeding again.
			if (null == startingTime) {
				return null;
			}
			valueMap.put(VALUE_STARTINGTIME, startingTime.getTime());
			valueMap.put(VALUE_SCOPE, scope);
			valueMap.put(VALUE_RETENTIONTIME, retentionTime);
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(WFCONFCENTER);
			DynamicObject dynObj = new DynamicObject(mainEntityType);
			dynObj.set("key", key);
			dynObj.set(VALUE, JSONObject.toJSONString(valueMap));
			DynamicObject[] dynObjs = new DynamicObject[] { dynObj };
			SaveServiceHelper.save(dynObjs);
			return valueMap;
		}
		return (Map<String, Object>) SerializationUtils.fromJsonString(value.get(VALUE).toString(), Map.class);
	}

	/**
	 * 删除TimerJob
	 *
	 * @param commandContext
	 * @param ids
	 */
	private void deleteTimerJobs(CommandContext commandContext, StringBuilder ids) {

		// Each timer job whose business key is in the list is copied to the failed-job table when
		// RuntimeUtil says so, then deleted at once through the entity manager.
		TimerJobEntityManager timerJobManager = commandContext.getTimerJobEntityManager();
		//	保存到FailedJob
		FailedJobEntityManager failedJobManager = commandContext.getFailedJobEntityManager();
		// SELECT
		String fields = "FID, FBUSINESSKEY, FEXECUTIONID, FPROCESSINSTANCEID, FPROCDEFID, FELEMENTID, FOPERATION, "
				+ "FENTITYNUMBER, FTYPE, FHANDLERTYPE, FHANDLERCFG, FROOTTRACENO, FEXCEPTIONMSG, FCREATEDATE, FBIZTRACENO";
		// The key list is placed into the SQL text itself; it is not a bound parameter.
		String sql = "SELECT " + fields + " FROM T_WF_TIMERJOB WHERE FBUSINESSKEY in (" + ids + ");";
		try (DataSet ds = DB.queryDataSet("wf.engine.deleteFinishedProcessTimerJobs", DBRoute.workflow, sql, null)) {
            Iterator<Row> iter = ds.iterator();
            Long jobId = null;
            while (iter.hasNext()) {
                Row row = iter.next();
                jobId = row.getLong("FID");
                // 根据配置决定是否移到FailedJob表
                if (RuntimeUtil.isNeedToRemoveFailedJob(row.getString("FHANDLERTYPE"), row.getString("FHANDLERCFG"))) {
                    failedJobManager.createFailedJobByTimerJob(row);
                }
                timerJobManager.delete(jobId);

            }

		}
	}


	/**
	 * 删除已成功的WeLink待办，将达到重试次数的失败待办移动到Failed表
	 *
	 * @param ids
	 */
	private void moveWeLinkTodoDataToFailJob(List<Long> ids) {
		// Only runs when the welink configuration is enabled.
		if (!WfConfigurationUtil.isEnabled("welink")) {
			return;
		}
		// 按每批50个流程实例分批处理
		String selectProperties = "id,taskid,procinstid,userid,openid,state,result,retries,corpid,appid,appname,appsecret,modifydate";
		int idsTotal = ids.size(), size = 50;
		// Example: 120 ids at 50 per page give 3 pages, covering indexes 0 to 50, 50 to 100 and
		// 100 to 120.
		int pages = idsTotal % size == 0 ? idsTotal / size : idsTotal / size + 1;
		for (int j = 0; j < pages; j++) {
			try {
				int endIndex = (j + 1) * size > idsTotal ? idsTotal : (j + 1) * size;
				QFilter f1 = new QFilter("procinstid", "in", ids.subList(j * size, endIndex));
				QFilter f2 = new QFilter(RESULT, "=", "true");
				QFilter f3 = (new QFilter(RESULT, "=", "false")).and("retries", "=", Integer.valueOf(6));
				QFilter f4 = f2.or(f3);
				DynamicObject[] targetWelink = BusinessDataServiceHelper.load("msg_welinktodo", selectProperties,
						new QFilter[]{f1, f4});
				if (targetWelink != null && targetWelink.length > 0) {
					List<Long> successIds = new ArrayList<Long>(targetWelink.length);
					List<DynamicObject> failJobs = new ArrayList<DynamicObject>(targetWelink.length);
					for (DynamicObject wl : targetWelink) {
						if (wl.getString(RESULT).equals("false")) {
							DynamicObject failJob = BusinessDataServiceHelper.newDynamicObject("wf_failedjob");
							JSONObject config = wrapConfig(wl, selectProperties);
							failJob.set("jobhandlerconfiguration", config.toJSONString());
							failJob.set("processinstanceid", wl.getLong("procinstid"));
							failJob.set("channeltype", "welink");
							failJob.set("createdate", new Date());
							failJobs.add(failJob);
						}
						successIds.add(Long.valueOf(wl.getLong("id")));
					}
					if (CollectionUtil.isNotEmpty(successIds)) {
						DeleteServiceHelper.delete("msg_welinktodo",
								new QFilter[]{new QFilter("id", "in", successIds)});
					}
					if (CollectionUtil.isNotEmpty(failJobs)) {
						SaveServiceHelper.save(failJobs.toArray(new DynamicObject[0]));
					}
				}
			} catch (Exception e) {
				// Each page has its own catch, so one bad page does not stop the pages after it.
				log.info("任务调度迁移welinktodo数据异常，异常信息：" + e.getMessage());
			}
		}
	}

	/**
	 * wrap config
	 * @param wl
	 * @param fields
	 * @return
	 */
	private JSONObject wrapConfig(DynamicObject wl, String fields) {
		// Each field of the comma list is read as a string and stored under its own name; the list
		// has no spaces, so the split pieces match the field names.
		JSONObject config = new JSONObject();
		String[] fieldArray = fields.split(",");
		for (int i = 0; i < fieldArray.length; i++) {
			String field = fieldArray[i];
			config.put(field, wl.getString(field));
		}
		return config;
	}

	/**
	 * 删除DeadLeeterJob
	 *
	 * @param commandContext
	 * @param ids
	 */
	private void deleteDeadLetterJobs(CommandContext commandContext, StringBuilder ids) {

		// The join keeps only dead-letter jobs that have a language row for the current request
		// language.
		String lang = String.valueOf(RequestContext.get().getLang());
		FailedJobEntityManager failedJobManager = commandContext.getFailedJobEntityManager();

		String fields =
				"D.FID, D.FBUSINESSKEY, D.FEXECUTIONID, D.FPROCESSINSTANCEID, D.FPROCDEFID, D.FELEMENTID, D.FOPERATION, "
				+ "D.FENTITYNUMBER, D.FTYPE, D.FHANDLERTYPE, D.FHANDLERCFG, D.FSOLUTION, D.FERRORCODE, D.FERRORTYPE,"
				+ " D.FROOTTRACENO, D.FEXCEPTIONMSG, D.FEXCEPTIONSTACKMSG, D.FCREATEDATE, D.FBIZTRACENO, DL.FNAME,"
				+ " DL.FENTRABILLNAME, DL.FSUBJECT, DL.FELEMENTNAME";
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(fields).append(" FROM T_WF_DEADLETTERJOB D ");
		sb.append("INNER JOIN T_WF_DEADLETTERJOB_L DL ON D.FID = DL.FID AND DL.FLOCALEID = ? ");
		sb.append("WHERE D.FBUSINESSKEY IN (").append(ids).append(')');
		// 待删除死信ID数组
		List<Object> deadLetterJobIds = new ArrayList<Object>();
		try (DataSet ds = DB.queryDataSet("wf.engine.deleteFinishedProcessDeadLetterJobs", DBRoute.workflow,
				sb.toString(), new Object[]{lang})) {
			// 将符合条件的DeadLetterJob循环插入FailedJob
			Iterator<Row> iter = ds.iterator();
			Long jobId = null;
			while (iter.hasNext()) {
				Row row = iter.next();
				jobId = row.getLong("FID");
				// 根据配置决定是否移到FailedJob表
				if (RuntimeUtil.isNeedToRemoveFailedJob(row.getString("FHANDLERTYPE"), row.getString("FHANDLERCFG"))) {
					failedJobManager.createFailedJobByDeadLetterJob(row);
				}
				// The id is collected whether or not the job was copied, so every selected
				// dead-letter job is deleted.
				deadLetterJobIds.add(jobId);

			}
		}

		if (!deadLetterJobIds.isEmpty()) {
			// Deletion happens when the command context closes, through the listener given these
			// ids.
			commandContext.addCloseListener(new DeleteMovedDeadLetterJobListener(deadLetterJobIds.toArray()));
		}
	}

	/**
	 * 删除R3表数据
	 */
	private void deleteR3Tables() {
		// 查询使用哪些r3表
		String tables = (String)WfConfigurationUtil.getConfigCenterVal("workflow.schedule.deleteR3TableDatas");
		// "false" turns the step off; an empty value falls back to t_wf_evtlog; otherwise each
		// comma-separated name is trimmed, so "t_wf_evtlog, t_wf_jobrecord" handles t_wf_evtlog_r3
		// and t_wf_jobrecord_r3.
		if("false".equals(tables)) {
			log.info("Do not enable the function of regularly deleting R3 table.");
			return;
		}
		String table = "t_wf_evtlog";		// 默认删除t_wf_evtlog_r3表
		if(WfUtils.isEmpty(tables)) {
			deleteR3Table(table);
			return;
		}
		String[] ts = tables.split(",");
		for(int i=0;i<ts.length;i++) {
			table = ts[i];
			deleteR3Table(table.trim());
		}
	}

	/**
	 * 删除r3表数据
	 *
	 * @param table
	 */
	private void deleteR3Table(String table) {
		String r3Table = String.format("%s_r3", table);

		// Names whose _r3 table does not exist are logged and skipped.
		boolean existTable = DB.exitsTable(DBRoute.workflow, r3Table);
		if(!existTable) {
			log.info(String.format("table %s not exists!", r3Table));
			return;
		}
		log.info(String.format("delete tabel %s datas", r3Table));

		int count = 0;
		int limit = getEveryTimeDeleteCount();
		// 计算表的总数
		String countSql = String.format("SELECT COUNT(1) CT FROM %s;", r3Table);
		try (DataSet ds = DB.queryDataSet("wf.schedule.countR3TableDatas", DBRoute.workflow, countSql, null)) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				count = iter.next().getInteger("CT");
			}
		}
		log.info(String.format("There is %s data in table %s.", count, r3Table));
		// Example: 120000 rows with a limit of 50000 deletes 50000 this run and leaves the rest
		// for later runs.
		int size = Math.min(count, limit);
		if (size < 1) {
			return;
		}
		List<Object[]> idList = new ArrayList<Object[]>(size);
		// TOP with no ORDER BY leaves the database to choose which rows are taken.
		String sql = String.format("SELECT TOP %s FID FROM %s;", size, r3Table);
		try (DataSet ds = DB.queryDataSet("wf.schedule.queryDeleteR3TableDatas", DBRoute.workflow, sql, null)) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				idList.add(new Long[]{iter.next().getLong("FID")});
			}
		}
		if (idList.isEmpty()) {
			log.info("There is no data to delete.");
			return;
		}
		String deleteSql = String.format("DELETE FROM %s WHERE FID = ?;", r3Table);
		WfUtils.executeBatch(deleteSql, idList, 1000);
	}

	private int getEveryTimeDeleteCount() {
		int deleteCount = 50000;
		String count = (String)WfConfigurationUtil.getConfigCenterVal("workflow.schedule.deleteR3TableDatasCount");
		// Only one to eight digits are accepted and anything else keeps 50000; "0" passes and
		// makes the size 0, so nothing is deleted.
		if(count != null && count.matches("^\\d{1,8}$")) {
			deleteCount = Integer.parseInt(count);
		}
		return deleteCount;
	}
}
