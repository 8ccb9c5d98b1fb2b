/*
 * Completes or removes a task when a compensation job fires, using the task id and variables
 * stored in the job's JSON configuration. execute first calls restoreContext, which parses that
 * configuration, applies any saved request language to the current RequestContext and strips the
 * context entry, so the handler sees only taskId and variables. It then either completes the task
 * through one of two batch-complete commands or deletes it.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.BatchComplateCustomTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.BatchCompleteTask;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 补偿任务定时器处理类
 *
 */
public class AsyncCompensationTaskJobHandler extends AbstractJobHandler {

	public static final String TYPE = "async-compensationTaskJob";
	
	public static final String TASKID = "taskId";
	
	public static final String VARIABLES = "varaibles";
	
	protected static Log logger = LogFactory.getLog(AsyncCompensationTaskJobHandler.class);
	

	@Override
	public String getType() {
		return TYPE;
	}
	@SuppressWarnings("unchecked")
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		Map<String, Object> payload = this.restoreContext(configuration);
		Long taskId = (Long)payload.get(TASKID);
		Map<String, Object> variables = (Map<String, Object>)payload.get(VARIABLES);
		String taskSource = (String)variables.get("taskSource");
		// A non-null taskSource other than "wf" (compared ignoring case, so "WF" also counts as
		// wf) skips the executionExist check entirely; a wf or null source completes the task only
		// when executionExist passes and otherwise falls to the delete branch.
		if((taskSource != null && !taskSource.equalsIgnoreCase("wf")) || this.executionExist(execution, job)) {
			if(taskId != null) {
				// auditUserId may be a number or a string, since its string form is parsed: 123 or
				// "123" both give 123L, and absent gives a null user.
				Object auditUserId = WfUtils.pop(variables, "auditUserId");
				Long userId = null;
				if (auditUserId != null) {
					userId = Long.valueOf(auditUserId.toString());
				}
				String ret = null;
				if (taskSource != null && !taskSource.equalsIgnoreCase("wf")) {
					// The task source again decides the command: external sources go through the
					// custom-task command, and wf or null sources go through the standard batch
					// completion.
					ret = new BatchComplateCustomTasksCmd(new Long[]{taskId}, userId, true, variables).execute(commandContext);
				} else {
					ret = new BatchCompleteTask(new Long[]{taskId}, userId, true, variables).execute(commandContext);
				}
				// A non-empty string returned by the command is treated as an error text and
				// stored on the job.
				if(WfUtils.isNotEmpty(ret)) {
					job.setExceptionMessage(ret);
				}
			} else {
				logger.info("job[%s] don't have taskid.");
			}
		} else {
			if(WfUtils.isNotEmpty(taskId)) {
				// This branch is reached only for a wf or null source whose executionExist check
				// failed.
				commandContext.getTaskEntityManager().deleteTask(taskId, "yunzhijiaTask completed", false);
			}
		}
	}
	
    protected Map<String, Object> restoreContext(String configuration) {
    	// A configuration that parses to null gives an empty map, so callers get nulls from get
    	// rather than a NullPointerException.
    	Map<String, Object> payload = SerializationUtils.fromJsonString(configuration, Map.class);
		if(payload == null) {
			payload = new HashMap<String, Object>();
		} else {
			Map<String, Object> context = (Map<String, Object>)payload.get("_requestContext_");
			if(context != null) {
				String lang = (String)context.get("lang");
				if(WfUtils.isNotEmpty(lang)) {
					RequestContext requestContext = RequestContext.get();
					requestContext.setLang(Lang.from(lang));
				}
				// Removing the context entry keeps it out of the payload that callers read their
				// business keys from.
				payload.remove("_requestContext_");
			}
			
		}
    	return payload;
	}

}
