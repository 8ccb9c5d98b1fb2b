/*
 * Fires a trigger on a waiting execution from a job. It skips executions that fail executionExist,
 * rejects repeated messages whose element the execution has left, then restores the request
 * context, plans the trigger on the agenda and dispatches a handling event labelled as activating
 * the process flow.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 异步操作定时器处理类
 *
 */
public class AsyncTriggerJobHandler extends AbstractJobHandler {
	public static final String TYPE = "async-trigger";

	@Override
	public String getType() {
		return TYPE;
	}

	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		if(!executionExist(execution, job)) {
			return;
		}
		// Only null is excluded here, so an empty element id counts as a mismatch unless the
		// current activity id is also empty; a mismatch stores a localized message naming the job
		// and the element.
		if((job.getElementId() != null) && (!job.getElementId().equalsIgnoreCase(execution.getCurrentActivityId()))) {
			job.setExceptionMessage(String.format(ResManager.loadKDString("消息[%s]属于重复性的消息，节点已经从[%s]流转出去了!","AsyncTriggerJobHandler_4", 
					"bos-wf-engine", new Object[0]), 
					job.getId(), job.getElementId()));
			return;
		}
		this.restoreContext(configuration);
		// Planning happens after the context is restored, and the event follows so that it reports
		// the activity the trigger was planned on.
		Context.getAgenda().planTriggerExecutionOperation(execution);
		
		this.dispatchHandingEvent(commandContext, 
				ResManager.loadKDString("激活流程流转", "AsyncTriggerJobHandler_1", "bos-wf-engine", new Object[0]), 
				execution.getCurrentActivityId(), 
				execution.getId(), execution.getProcessInstanceId(),
				execution.getProcessDefinitionId(), execution.getBusinessKey(), 
			job.getId(), job.getEntityNumber());
	}

}
