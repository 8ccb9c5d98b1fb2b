/*
 * Runs a node's behavior asynchronously once the job confirms that its execution still exists and
 * is still at the job's element. Each rejection writes a localized explanation into the job's
 * exception message instead of throwing, and the behavior is planned on the agenda only after the
 * request context is restored.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 异步处理行为执行job处理类
 *
 */
public class AsyncExecuteBehaviorJobHandler extends AbstractJobHandler {
	public static final String TYPE = "execute-behavior";

	@Override
	public String getType() {
		return TYPE;
	}

	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		// Existence is checked against the wf_execution table as well as for null, and the message
		// reports the job id, the job's execution id and its element.
		if(execution == null || (!QueryServiceHelper.exists("wf_execution", execution.getId()))) {
			String msg = String.format(ResManager.loadKDString("消息[%s]对应的执行实例[%s]已经不存在，节点可能已经从[%s]流转出去了!","AsyncContinuationJobHandler_3", 
					"bos-wf-engine", new Object[0]), 
					job.getId(), job.getExecutionId(), job.getElementId());
			job.setExceptionMessage(msg);
			return;
		}
		// A non-empty element id that differs from the current activity (ignoring case) marks a
		// repeated message for a node already left.
		if(WfUtils.isNotEmpty(job.getElementId()) && (!job.getElementId().equalsIgnoreCase(execution.getCurrentActivityId()))) {
			String msg = String.format(ResManager.loadKDString("消息[%s]属于重复性的消息，节点已经从[%s]流转出去了!","AsyncContinuationJobHandler_4", 
					"bos-wf-engine", new Object[0]), 
					job.getId(), job.getElementId());
			job.setExceptionMessage(msg);
			return;
		}
		this.restoreContext(configuration);
		// The behavior operation is planned with true as its second argument.
		Context.getAgenda().planExecuteBehaviorOperation(execution, true);
	}

}
