/*
 * Runs the asynchronous task-rule analysis for one task. The task id is read from the job
 * configuration, and its existence is checked first. Then, for every identity link on the task,
 * the request context is rebuilt as that user and VerifyConditionUtils checks the rule conditions
 * and acts on them.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.util.taskrule.VerifyConditionUtils;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

/**
 * 任务规则异步分析处理
 * 
 */
public class TaskRuleAnalysisJobHandler extends AbstractJobHandler{

	private static Log logger = LogFactory.getLog(TaskRuleAnalysisJobHandler.class);
	
	/**
	 * Value returned by getType as this handler's job type.
	 */
	public static final String TYPE = "async-taskRuleAnalysis";
	
	/**
	 * Configuration key under which the task id is stored.
	 */
	public static final String TASKID = "taskId";
	public static final String PARTICIPANT = "participant";
	
	@Override
	public String getType() {
		return TYPE;
	}


	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		try {
			// The configuration string is parsed into a map, and the value under TASKID is
			// normalized to a Long before the existence lookup.
			Map<String,Object> config=restoreContext(configuration);
			Long taskId = WfUtils.normalizeId(config.get(TASKID));
			boolean exist = commandContext.getTaskEntityManager().exist(taskId);
			// A task that no longer exists is not treated as an error: the localized reason is
			// stored on the job and the method returns without throwing.
			if(!exist) {
				logger.info(String.format("任务[%s]可能已经被删除或者被撤回.",taskId));
				job.setExceptionMessage(String.format(ResManager.loadKDString("任务[%s]找不到，可能已经被删除或者被撤回.",
						"TaskRuleAnalysisJobHandler_1","bos-wf-engine"),taskId));
				return;
			}
			List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId);
			// Participants are handled one at a time. The request context is restored with that
			// participant's user id before verification, so each check runs as that user.
			for(IdentityLinkEntity participant : identityLinks) {
				WfUtils.restoreRequestContext(job.getJobHandlerConfiguration(), String.valueOf(participant.getUserId()));
				VerifyConditionUtils.verifyConditionsAndExecute(taskId, participant.getUserId());
			}
		}catch(Exception e) {
			// Any failure stops the loop, so later participants are not processed, and the cause
			// is wrapped as a task-rule analysis error.
			throw new WFTaskException(e, WFErrorCode.taskRuleAnalysisError(),e.getMessage());
		}
	}
	
	

}
