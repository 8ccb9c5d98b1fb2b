/*
 * Performs the row-to-document conversion of an execution as a job, after the same existence and
 * duplicate-element checks used for behavior jobs. The payload read by restoreContext chooses the
 * conversion mode: an incoming flow id converts along that flow, while without one a target entity
 * number and a list of target business keys convert to those documents. When either of those is
 * missing, the execution simply continues and a handling event is dispatched instead.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 行转单异步job处理类
 *
 */
public class AsyncExecutionConversionJobHandler extends AbstractJobHandler {
	/**
	 * The constants after TYPE are the payload keys this handler reads from the job configuration.
	 */
	public static final String TYPE = "async-executionConversion";
	public static final String TARGETENTITYNUMBER = "targetEntityNumber";
	public static final String TARGETBUSINESSKEYS = "targetBusinesskeys";
	public static final String CONVERTVARIABLE = "convertVariable";
	public static final String INCOMINGFLOW = "incomingflow";


	@Override
	public String getType() {
		return TYPE;
	}

	public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
		// A null execution or one no longer in wf_execution stops the job, leaving a message that
		// names the job, its execution and its element.
		if(execution == null || (!QueryServiceHelper.exists("wf_execution", execution.getId()))) {
			String msg = String.format(ResManager.loadKDString("消息[%s]对应的执行实例[%s]已经不存在，节点可能已经从[%s]流转出去了!","AsyncContinuationJobHandler_3", 
					"bos-wf-engine", new Object[0]), 
					job.getId(), job.getExecutionId(), job.getElementId());
			job.setExceptionMessage(msg);
			return;
		}
		// Matching the element id against the current activity (ignoring case) filters out
		// repeated messages for a node already left.
		if(WfUtils.isNotEmpty(job.getElementId()) && (!job.getElementId().equalsIgnoreCase(execution.getCurrentActivityId()))) {
			String msg = String.format(ResManager.loadKDString("消息[%s]属于重复性的消息，节点已经从[%s]流转出去了!","AsyncContinuationJobHandler_4", 
					"bos-wf-engine", new Object[0]), 
					job.getId(), job.getElementId());
			job.setExceptionMessage(msg);
			return;
		}
		
		// The restored payload supplies all conversion parameters, so this must run before the
		// mode is chosen.
		Map<String, Object> payload = this.restoreContext(configuration);
		String incomingFlow = (String)payload.get(INCOMINGFLOW);
		//无连线ID时按目标单据转换，否则按连线转换
		if(WfUtils.isEmpty(incomingFlow)) {
			String targetEntityNumber = (String)payload.get(TARGETENTITYNUMBER);
			@SuppressWarnings("unchecked")
			List<String> tbusinesskeys = (List<String>)payload.get(TARGETBUSINESSKEYS);
			// Without a target entity or any target key the process continues instead of converting.
			if(WfUtils.isEmpty(targetEntityNumber) || WfUtils.isEmpty(tbusinesskeys)) {
				// Example: targetEntityNumber "bill" with an empty key list lands here, so the
				// process continues with no conversion and the same handling event as a plain
				// async continuation.
				Context.getAgenda().planContinueProcessSynchronousOperation(execution);
				this.dispatchHandingEvent(commandContext, 
						ResManager.loadKDString("异步流程", "AsyncContinuationJobHandler_2", "bos-wf-engine", new Object[0]), 
						execution.getCurrentActivityId(), 
						execution.getId(), execution.getProcessInstanceId(),
						execution.getProcessDefinitionId(), execution.getBusinessKey(), 
					job.getId(), job.getEntityNumber());
				return;
			}
			// convertVariable may be absent, in which case null variables are passed to the
			// conversion.
			@SuppressWarnings("unchecked")
			Map<String, Object> variables = (Map<String, Object>)payload.get(CONVERTVARIABLE);
			Context.getAgenda().planExecutionConvertOperation(execution, targetEntityNumber, tbusinesskeys, variables);
		} else {
			// Conversion by flow ignores any target entity, keys or variables in the payload.
			Context.getAgenda().planExecutionConvertOperation(execution, incomingFlow);
		}
	}

}
