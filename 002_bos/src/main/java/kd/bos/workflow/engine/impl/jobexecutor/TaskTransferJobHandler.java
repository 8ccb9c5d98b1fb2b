/*
 * Handles an asynchronous task transfer. The new assignee id and the task id are read from the job
 * configuration, and the task must still exist. The request context is then restored as the
 * assignee, and VerifyConditionUtils evaluates the task rules for that assignee.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.taskrule.VerifyConditionUtils;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

/**
 * 任务转交异步处理
 * 
 */
public class TaskTransferJobHandler extends AbstractJobHandler {
	
	/**
	 * Value returned by getType as this handler's job type.
	 */
	public static final String TYPE = "async-taskTransfer";

	private static Log logger = LogFactory.getLog(TaskTransferJobHandler.class);

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution,
            CommandContext commandContext) {
		try{
			Map<String,Object> config=restoreContext(configuration);
			// The assignee id may arrive as different types. An Integer such as 42 becomes 42L, a
			// Long is used as is, and anything else is parsed from its text, so "1001" becomes
			// 1001L. Non-numeric text throws NumberFormatException, which the catch block below
			// wraps.
			Object assigneeObj = config.get("assigneeid");
			Object normalizedId = WfUtils.normalizeId(assigneeObj);
			Long assigneeId;
			if (normalizedId instanceof Integer) {
				assigneeId = Long.valueOf(normalizedId.toString());
			} else if (normalizedId instanceof Long) {
				assigneeId = (Long) normalizedId;
			} else {
				assigneeId = Long.parseLong(normalizedId.toString());
			}
			Long taskId = WfUtils.normalizeId(config.get("taskId"));
			boolean exist = commandContext.getTaskEntityManager().exist(taskId);
			// A deleted or withdrawn task is not an error: the localized reason is recorded on the
			// job and nothing is executed.
			if (!exist) {
				logger.info(String.format("任务[%s]可能已经被删除或者被撤回.", taskId));
				job.setExceptionMessage(String.format(ResManager.loadKDString("任务[%s]找不到，可能已经被删除或者被撤回.",
						"TaskTransferJobHandler_1", "bos-wf-engine"), taskId));
				return;
			}
			// The context is rebuilt as the assignee, not the original handler, so rule
			// verification sees the transfer target.
			WfUtils.restoreRequestContext(job.getJobHandlerConfiguration(), String.valueOf(assigneeId));
			VerifyConditionUtils.verifyConditionsAndExecute(taskId,assigneeId);		
		
		}catch(Exception e) {
			// The full stack trace is logged before wrapping, and the failure uses the same
			// task-rule analysis error code as TaskRuleAnalysisJobHandler.
			logger.error(WfUtils.getExceptionStacktrace(e));
			throw new WFTaskException(e, WFErrorCode.taskRuleAnalysisError(),e.getMessage());
		}
	}

}
