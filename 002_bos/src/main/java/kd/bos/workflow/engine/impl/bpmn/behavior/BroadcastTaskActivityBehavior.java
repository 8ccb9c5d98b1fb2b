/*
 * Runs a broadcast task node. Unless it is skipped at boot, it notifies executions waiting on the
 * node's event, then triggers that event's subscriptions, then leaves. The two triggers always run
 * in this order. A business-event error from the subscription trigger is logged and does not stop
 * the flow.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cmd.WaitEventReceivedCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;

/**
 * 广播事件任务节点行为处理类
 */
public class BroadcastTaskActivityBehavior extends TaskActivityBehavior {
	// 版本
	private static final long serialVersionUID = 6246802857968393914L;
	// 广播事件任务节点定义
	private BroadcastTask broadcastTask;

	public BroadcastTaskActivityBehavior(BroadcastTask broadcastTask) {
		this.broadcastTask = broadcastTask;
	}

	/**
	 * 广播事件任务节点行为处理
	 * 
	 * @param execution
	 *            流程执行信息
	 */
	@Override
	public void execute(DelegateExecution execution) {
		boolean skipWhenBoot = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(execution, broadcastTask);
		if (skipWhenBoot) {
			super.leave(execution);
			return;
		}
		triggerWaitEvent(execution);
		triggerSubscriptionEvent(execution);
		super.leave(execution);
	}

	/**
	 * 触发等待该事件的执行
	 * 
	 * @param execution
	 *            流程执行信息
	 */
	private void triggerWaitEvent(DelegateExecution execution) {
		Map<String, Object> payload = new HashMap<>();
		payload.put("entityNumber", execution.getEntityNumber());
		payload.put("businessKey", execution.getBusinessKey());
		payload.put("processInstanceId", execution.getProcessInstanceId());
		// This payload carries the execution's own process instance id; the command runs inside
		// the current command context.
		new WaitEventReceivedCmd(broadcastTask.getEvent(), execution.getId(), payload, true).execute(Context.getCommandContext());
	}

	/**
	 * 获取此事件订阅的实例id，然后触发实例所在的执行往下执行
	 * 
	 * @param execution
	 *            流程执行信息
	 */
	private void triggerSubscriptionEvent(DelegateExecution execution) {
		try {
			Map<String, Object> variable = new HashMap<>();
			variable.put("entityNumber", execution.getEntityNumber());
			variable.put("businessKey", execution.getBusinessKey());
			// The trace number is added only when the execution is an ExecutionEntity; otherwise
			// the key is absent.
			if (execution instanceof ExecutionEntity) {
				variable.put("biztraceno", ((ExecutionEntity) execution).getBizTraceNo());
			}
			
			// Unlike the wait-event payload, this uses the root process instance id, which differs
			// when the node runs inside a subprocess.
			variable.put("processInstanceId", execution.getRootProcessInstanceId());
			new WorkflowServiceImpl().triggerEventSubscribe(broadcastTask.getEvent(),SerializationUtils.toJsonString(variable));
		} catch (KDException e) {
			// Only a KDException whose error code equals the business-event error code is
			// swallowed; a null code or any other code is rethrown. After a swallowed error,
			// execute still leaves the node.
			if(e.getErrorCode() != null && WFErrorCode.bizEventError().equals(e.getErrorCode())) {
				//避免触发报错影响用户进行下面流程
				logger.info(String.format("bec event trigger error,msg is [%s]",e.getMessage()));
				return;
			}
			throw e;
		}
		
	}
	
	

}
