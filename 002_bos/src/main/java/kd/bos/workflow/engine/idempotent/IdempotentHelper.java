/*
 * Records the outcome of workflow steps as rows of the wf_idempotent entity, each keyed by an xid.
 * An xid is a SHA-256 hex digest built from the business key, the process instance id, activity
 * data and the current call stack. findIdempotentInfoByXid reads a row back as an IdempotentInfo.
 * success and fail create the row on first use or update it, saving outside the caller's
 * transaction. isEnableIdempotent decides whether the feature is on from a config-center entry or
 * a system property. Rows can be removed by xid, or in bulk by business key, activity instance and
 * event type; the bulk form matches scenes built by getExecuteScene.
 */
package kd.bos.workflow.engine.idempotent;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

import org.apache.commons.codec.binary.Hex;

public class IdempotentHelper {

    // 表字段
    private static final String FIELD_ID            = "id";
    private static final String FIELD_XID           = "xid";
    private static final String FIELD_STATE         = "state";
    private static final String FIELD_VALUE         = "value";
    private static final String FIELD_RESULT        = "result";
    private static final String FIELD_TYPE          = "type";

    public static final String  FIELD_INSTANCEID    = "instanceid";
    private static final String FIELD_BUSINESSKEY   = "businesskey";
    private static final String FIELD_LOG           = "log";
    private static final String FIELD_ACTINSTID     = "actinstid";
    private static final String FIELD_ACTIVITYID    = "activityid";
    private static final String FIELD_SCENE         = "scene";
    private static final String FIELD_CREATEDATE    = "createdate";
    private static final String FIELD_MODIFYDATE    = "modifydate";

    // 表state字段状态
    private static final String STATE_FAILED        = "failed";      // 执行失败
    public static final String  STATE_SUCCESSED     = "successed";   // 执行成功

    // 表type字段
    private static final String TYPE_PROCESS        = "process";

    // 实体编码
    public static final String  FORMID_IDEMPOTENT   = "wf_idempotent";

    private IdempotentHelper() {}

    // 查询字段
    private static final String SELECTFIELDS = String.format("%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s",
            FIELD_ID, FIELD_XID, FIELD_STATE, FIELD_VALUE, FIELD_RESULT, FIELD_CREATEDATE,
            FIELD_MODIFYDATE, FIELD_TYPE, FIELD_INSTANCEID, FIELD_BUSINESSKEY, FIELD_LOG);

    private static Log     logger          = LogFactory.getLog(IdempotentHelper.class);
    
    /**
     * Read once when the class loads, so setting the system property later has no effect. Any
     * value other than the exact text true leaves this flag off.
     */
    private static boolean localIdempotent = "true".equals(System.getProperty("workflow.runtime.idempotent")) ? true : false;

    /**
     * 流程幂等开关，查询wf_confcenter配置及系统属性
     */
    public static boolean isEnableIdempotent() {
        boolean idempotent = false; // 缺省关闭
        QFilter[] filters = { new QFilter("key", "=", "workflow.runtime.idempotent") };
        Map<Object, DynamicObject> config = BusinessDataServiceHelper.loadFromCache("wf_confcenter", FIELD_VALUE, filters);
        // Only the first config row is consulted. A missing row, or any value other than true,
        // leaves the result to the system-property flag, so either source alone can switch the
        // feature on.
        if (config != null && !config.isEmpty()) {
            idempotent = "true".equals(config.entrySet().iterator().next().getValue().getString(FIELD_VALUE));
        }
        return idempotent || localIdempotent;
    }
    
    /**
     * 生成幂等Xid
     */
    public static String generateXid(StringBuilder sb) {
        // Frames are taken from the top of the current thread's stack, so they include this method
        // as well as its callers. Up to 25 frames are joined as File#method, for example
        // IdempotentHelper.java#generateXid, and appended to the caller's builder, which is
        // changed in place.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (int i = 0, len = Math.min(stack.length, 25); i < len; i++) {
            sb.append(stack[i].getFileName()).append("#").append(stack[i].getMethodName());
        }
        // The text with .java stripped is what gets logged, and it is also the return value if
        // hashing throws.
        String xid = sb.toString().replaceAll("\\.java", "");
        try {
            logger.info("xid source: " + xid);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // The digest is taken over the builder's content, not over the stripped string.
            // SHA-256 gives 32 bytes, which Hex turns into 64 lowercase characters.
            byte[] hash = messageDigest.digest(sb.toString().getBytes("UTF-8"));
            xid = Hex.encodeHexString(hash);
            logger.info("generated xid: " + xid);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        return xid;
    }

    /**
     * 根据执行对象或任务及活动实例生成幂等Xid
     */
    public static String generateXid(StringBuilder base, Object param, HistoricActivityInstanceEntity actInst) {
        // These stay empty strings unless param is an ExecutionEntity or an AgentTask. For a task,
        // the activity part comes from the task definition key.
        String businessKey = "", procInstId = "", activityId = "", event = "";
        if (param instanceof ExecutionEntity) {
            ExecutionEntity entity = (ExecutionEntity) param;
            activityId = entity.getActivityId();
            businessKey = entity.getBusinessKey();
            procInstId = String.valueOf(entity.getProcessInstanceId());
            event = entity.getEventName();
        } else if (param instanceof AgentTask) {
            TaskEntity entity = (TaskEntity) param;
            businessKey = entity.getBusinessKey();
            activityId = entity.getTaskDefinitionKey();
            procInstId = String.valueOf(entity.getProcessInstanceId());
            event = entity.getEventName();
        }
        base.append(businessKey).append(procInstId);
        // start事件且有来源元素时用来源元素id，否则用活动实例id
        if (actInst != null) {
            base.append(actInst.getActivityId());
            // Example: a start event on activity userTask1 with source element flow3 appends
            // userTask1flow3. Any other event appends userTask1 followed by the activity instance
            // id, so separate instances of the same node get different xids.
            if (event != null && event.startsWith("start") && WfUtils.isNotEmpty(actInst.getSourceElementId())) {
                base.append(actInst.getSourceElementId());
            } else {
                base.append(actInst.getId());
            }
        } else {
            // Without an activity instance only the activity id is added, so repeated visits to
            // that node in one process instance share the same key prefix.
            base.append(activityId);
            logger.info(String.format("Error: actInst is null! BusinessKey: %s, ProcInstId: %s", businessKey, procInstId));
        }
        return generateXid(base);
    }

    /**
     * 获取幂等信息
     */
    public static IdempotentInfo findIdempotentInfoByXid(String xid) {
        // Returns null when no row has this xid; otherwise the row is mapped field by field into
        // an IdempotentInfo.
        QFilter[] filters = { new QFilter(FIELD_XID, "=", xid) };
        DynamicObject result = QueryServiceHelper.queryOne(FORMID_IDEMPOTENT, SELECTFIELDS, filters);
        if (result != null) {
            return getIdempotentInfo(result);
        }
        return null;
    }
    
    private static DynamicObject getIdempotentInfo(String xid, String extItfValue, String businessKey, Long instanceId, HistoricActivityInstanceEntity actInst, String scene) {
    	QFilter[] filters = {new QFilter(FIELD_XID, "=", xid)};
    	// An existing row is returned as loaded, so the value, business key, instance, activity
    	// and scene arguments only take effect when the row is first created.
    	DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(FORMID_IDEMPOTENT, SELECTFIELDS, filters);
    	if(dynObj != null) return dynObj;
    	
        // A new object has no id yet. complete relies on that to leave the equal create and modify
        // dates untouched on the first save.
        dynObj = new DynamicObject(EntityMetadataCache.getDataEntityType(FORMID_IDEMPOTENT));
        Date date = WfUtils.now();
        dynObj.set(FIELD_XID, xid);
        dynObj.set(FIELD_VALUE, extItfValue);
        dynObj.set(FIELD_CREATEDATE, date);
        dynObj.set(FIELD_MODIFYDATE, date);
        dynObj.set(FIELD_INSTANCEID, instanceId);
        dynObj.set(FIELD_BUSINESSKEY, businessKey);
        if (actInst != null) {
            dynObj.set(FIELD_ACTINSTID, actInst.getId());
            dynObj.set(FIELD_ACTIVITYID, actInst.getActivityId());
        }
        dynObj.set(FIELD_SCENE, scene);
        return dynObj;
    }

    private static void complete(DynamicObject info, String state) {
        info.set(FIELD_STATE, state);
        // Only a row that already has an id gets a fresh modify date; a new row keeps the
        // timestamp set when it was built.
        if(WfUtils.isNotEmpty(info.getLong(FIELD_ID))) {
        	info.set(FIELD_MODIFYDATE, WfUtils.now());
        }
        // 单独事务保存
        TXHandle tx = TX.requiresNew();
        try {
        	SaveServiceHelper.save(new DynamicObject[] { info });
        } catch (Exception e) {
            tx.markRollback();
            logger.error(WfUtils.getExceptionStacktrace(e));
        } finally {
            if (tx != null) tx.close();
        }
    }
    
    /**
     * 执行成功
     */
    public static void success(String xid, String extItfValue, String businessKey, Long instanceId, String result, HistoricActivityInstanceEntity actInst, String scene) {
    	// On an existing row, success sets state and result but leaves any earlier log text in
    	// place. The type is always set to process.
    	DynamicObject info = getIdempotentInfo(xid, extItfValue, businessKey, instanceId, actInst, scene);
        info.set(FIELD_TYPE, TYPE_PROCESS);
        info.set(FIELD_RESULT, result);
        complete(info, STATE_SUCCESSED);
    }

    /**
     * 执行失败
     */
    public static void fail(String xid, String extItfValue, String businessKey, Long instanceId, String errorInfo, HistoricActivityInstanceEntity actInst, String scene) {
        // The error goes into the log field, any earlier result is left as it was, and the state
        // becomes failed.
        DynamicObject info = getIdempotentInfo(xid, extItfValue, businessKey, instanceId, actInst, scene);
        info.set(FIELD_TYPE, TYPE_PROCESS);
        info.set(FIELD_LOG, errorInfo);
        complete(info, STATE_FAILED);
    }

    /**
     * 删除记录
     */
    public static void delete(String xid) {
    	// Deletes every row with this xid in its own transaction. Failures are logged and
    	// swallowed, so the caller is not told about a row that could not be deleted.
    	TXHandle tx = TX.requiresNew();
        try {
        	 QFilter[] filters = {new QFilter(FIELD_XID, "=" , xid)};
             DeleteServiceHelper.delete(FORMID_IDEMPOTENT ,filters);
        } catch (Exception e) {
            tx.markRollback();
            logger.error(WfUtils.getExceptionStacktrace(e));
        } finally {
            if (tx != null) tx.close();
        }
	}
    
    /**
     * 结果转对象
     */
    private static IdempotentInfo getIdempotentInfo(DynamicObject result) {
        // Only the eleven selected fields are copied; activity instance, activity id and scene are
        // not part of the result.
        IdempotentInfo info = new IdempotentInfo();
        info.setId(result.getLong(FIELD_ID));
        info.setXid(result.getString(FIELD_XID));
        info.setValue(result.getString(FIELD_VALUE));
        info.setState(result.getString(FIELD_STATE));
        info.setResult(result.getString(FIELD_RESULT));
        info.setCreatedate(result.getDate(FIELD_CREATEDATE));
        info.setModifydate(result.getDate(FIELD_MODIFYDATE));
        info.setType(result.getString(FIELD_TYPE));
        info.setLog(result.getString(FIELD_LOG));
        info.setInstanceid(result.getLong(FIELD_INSTANCEID));
        info.setBusinesskey(result.getString(FIELD_BUSINESSKEY));
        return info;
    }
    
    /**
     * 获取最新活动实例
     */
    public static HistoricActivityInstanceEntity getLatestHistoricActivityInstance(final AgentExecution execution) {
    	// Must be called inside a running command, since the lookup goes through the current
    	// command context.
    	CommandContext commandContext = Context.getCommandContext();
		return commandContext.getHistoricActivityInstanceEntityManager().findLatestActivityByExecution(execution);
    }
    
    /**
     * 清除对应监听器执行记录
     */
	public static void deleteListenerExecuteLog(CommandContext commandContext, String businessKey,
			Long actInstId, String eventType) {
		// 云之家任务使用父任务id
		HistoricActivityInstanceEntity actInst = commandContext.getHistoricActivityInstanceEntityManager()
				.findById(actInstId);
		// For that activity type the filter uses the parent task id instead of the given activity
		// instance id.
		if (actInst != null && "YunzhijiaTask".equals(actInst.getActivityType())) {
			actInstId = actInst.getParentTaskId();
		}

		// The doubled percent signs become literal wildcards: eventType end gives %:end%, which
		// matches scenes such as listener:end produced by getExecuteScene.
		String condition = String.format("%%:%s%%", eventType); // 按场景中的事件类型匹配
		String sql = "DELETE FROM T_WF_IDEMPOTENT WHERE FBUSINESSKEY = ? AND FACTINSTID = ? AND FSCENE like ?";
		BatchSQLInfo info = new BatchSQLInfo(sql, 10);
		info.addParam(new Object[] { businessKey, actInstId, condition });
		// The delete is added to the session's batch list rather than executed here.
		commandContext.getDbSqlSession().addBatchSQLInfo(info);
	}
	
	/**
	 * 执行场景：前缀加任务事件名，无任务事件时取执行事件名
	 */
	public static String getExecuteScene(String prefix, AgentExecution execution) {
		// Example: prefix listener with a current task whose event is complete gives
		// listener:complete. With no task, or an empty task event, the execution's event is used,
		// giving for example listener:start.
		AgentTask currentTask = execution.getCurrentTask();
		String taskEvent = null;
		if (currentTask != null) {
			taskEvent = currentTask.getEventName();
		}
		return String.format("%s:%s", prefix, WfUtils.isNotEmpty(taskEvent) ? taskEvent : execution.getEventName());
	}
}
