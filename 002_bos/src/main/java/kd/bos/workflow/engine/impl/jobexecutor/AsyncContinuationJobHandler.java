/*
 * Resumes a waiting process execution asynchronously. After checking the execution and the job's
 * element, it restores the request context from the configuration, plans a synchronous
 * continuation on the agenda and publishes a handling event for the current activity.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 异步操作定时器处理类
 *
 */
public class AsyncContinuationJobHandler extends AbstractJobHandler {
	public static final String TYPE = "async-continuation";

	@Override
	public String getType() {
		return TYPE;
	}

	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		if(!executionExist(execution, job)) {
			return;
		}
		// A job created for an element the execution has already left is a repeat: the localized
		// duplicate marker is appended to any existing exception message, and a null or empty
		// message becomes just the marker.
		if(WfUtils.isNotEmpty(job.getElementId()) && (!job.getElementId().equalsIgnoreCase(execution.getCurrentActivityId()))) {
			job.setExceptionMessage((WfUtils.isEmpty(job.getExceptionMessage()) ? "" : job.getExceptionMessage()) 
					+ ResManager.loadKDString("[重复消息]","AsyncContinuationJobHandler_1", "bos-wf-engine", new Object[0]));
			return;
		}
		// The context is restored before planning so that the continuation runs with the saved
		// language; the returned payload is not needed here.
		this.restoreContext(configuration);
		Context.getAgenda().planContinueProcessSynchronousOperation(execution);
		
		// The event is sent after the continuation has been planned and carries the execution's
		// current activity, ids, business key, job id and entity number.
		this.dispatchHandingEvent(commandContext, 
				ResManager.loadKDString("异步流程", "AsyncContinuationJobHandler_2", "bos-wf-engine", new Object[0]), 
				execution.getCurrentActivityId(), 
				execution.getId(), execution.getProcessInstanceId(),
				execution.getProcessDefinitionId(), execution.getBusinessKey(), 
			job.getId(), job.getEntityNumber());
	}

}
