/*
 * Continues a multi-instance activity asynchronously. It restores the job's configuration, stops
 * quietly if the execution is gone, and treats the job as a stale duplicate when its recorded
 * element no longer matches the execution's current activity. In that case it records a message on
 * the job instead of failing. Otherwise it queues the multi-instance continuation on the agenda
 * and dispatches a handling event describing the execution and job.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class MultiInstanceAsyncContinuationJobHandler extends AbstractJobHandler {

	public static final String TYPE = "multi-async-continuation";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {

		restoreContext(configuration);

		if (!executionExist(execution, job)) { // 执行记录不存在了
			return;
		}
		// The comparison ignores case and is skipped when the job has no element id. For example,
		// a job for "usertask1" whose execution has moved to "usertask2" only gets the duplicate
		// message and returns.
		if (WfUtils.isNotEmpty(job.getElementId())
				&& !job.getElementId().equalsIgnoreCase(execution.getCurrentActivityId())) {
			String msg = String.format(
					ResManager.loadKDString("消息[%s]属于重复性的消息，节点已经从[%s]流转出去了!",
							"MultiInstanceAsyncContinuationJobHandler_3", "bos-wf-engine", new Object[0]),
					job.getId(), job.getElementId());
			job.setExceptionMessage(msg);
			return;
		}
		// The continuation is planned on the agenda here, and the handling event is dispatched
		// after planning.
		Context.getAgenda().planContinueMultiInstanceSynchronousOperation(execution);
		
		dispatchHandingEvent(
				commandContext,
				ResManager.loadKDString("多实例异步流程", "MultiInstanceAsyncContinuationJobHandler_1", "bos-wf-engine", new Object[0]),
				execution.getCurrentActivityId(),
				execution.getId(),
				execution.getProcessInstanceId(),
				execution.getProcessDefinitionId(),
				execution.getBusinessKey(),
				job.getId(),
				job.getEntityNumber());
	}
}
