package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 参考UserTaskActivityBehavior
 */
public class BillTaskActivityBehavior extends UserTaskActivityBehavior {

	private static final long serialVersionUID = 1L;
	// 单据节点
	protected BillTask billTask;

	public BillTaskActivityBehavior(BillTask billTask) {
		super(billTask);
		this.billTask = billTask;
	}

	@Override
	public void execute(DelegateExecution exec) {
		boolean skipWhenBoot = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(exec, billTask);
		if (skipWhenBoot) {
			leave(exec);
			return;
		}
		// The incoming flow is computed for each execution from its current activity instance.
		ExecutionEntity execution = (ExecutionEntity) exec;
		// 计算入口线
		SequenceFlow incomingFlow = getIncomingFlow(execution);

		// 1. 创建待办（手工触发）
		// 2. 单据转换（入口线没有单据关系 或者单据关系上没有关联转换规则）
		BillRelationshipModel conversion = incomingFlow == null ? null : incomingFlow.getBillRelationshipModel();
		// For node id "BillTask1" the key is "conversionTask.BillTask1". Once the task id is
		// stored there, a later entry sees a non-null variable and takes the else branch.
		String stateKey = String.format("%s.%s", "conversionTask", this.billTask.getId());
		boolean newTask = conversion != null && //
				"botpTargetBills".equals(conversion.getRelationType()) && //
				"manualpush".equals(conversion.getConversionMode()) && //
				execution.getVariable(stateKey) == null && //
				BizFlowUtil.isNonBootNode(execution, billTask);// 非boot节点，需建当前待办
		if (newTask) {
			// The parent creates the task, and the current task is read only after it returns.
			super.execute(execution);
			TaskEntity task = execution.getCurrentTask();
			task.setExecutionType("manualpush");
			execution.setVariableLocal(stateKey, task.getId());
		} else {
			// 判断当前任务节点是否关联子流程, 如果关联子流程则启动一个子流程, 流程退出标准化执行跳过任务执行的方法为leave()
			CallActivity callActivity = billTask.getCallActivity();
			if (callActivity != null) {
				// For node "BillTask1" in activity instance "12345" the value is
				// "BillTask1.12345". It is set as a process variable before the call activity
				// behavior runs on this same execution.
				String bizCallActivityCode = String.format("%s.%s", this.billTask.getId(),
						execution.getCurrentActInstId());
				execution.setVariable("bizFlowCallActivityKey", bizCallActivityCode);
				ActivityBehavior activityBehavior = (ActivityBehavior) callActivity.getBehavior();
				activityBehavior.execute(execution);
			} else {
				leave(execution);
			}
		}
	}

	/**
	 * Loads the current historic activity instance, then the historic instance whose activityId
	 * equals that instance's source element id. It then resolves that id to a flow element of the
	 * process definition. It returns null only when no such history row exists. Any
	 * RuntimeException, including a missing current instance or an element that is not a
	 * SequenceFlow, is rethrown as a WFEngineException naming this node.
	 */
	private SequenceFlow getIncomingFlow(ExecutionEntity execution) {
		try {
			CommandContext commandContext = Context.getCommandContext();
			HistoricActivityInstanceEntityManager actInstMgr = commandContext
					.getHistoricActivityInstanceEntityManager();
			HistoricActivityInstanceEntity actInst = actInstMgr.findById(execution.getCurrentActInstId());
			// 查找最近一次经由源线节点流向当前节点的历史节点
			HistoricActivityInstanceEntity sequenceActInst = actInstMgr
					.findById(actInst.getSourceElementId(), "activityId");
			// 入口线不存在
			if (sequenceActInst == null) {
				return null;
			}
			FlowElement element = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(),
					execution.getProcessInstanceId(), sequenceActInst.getActivityId());
			return (SequenceFlow) element;
		} catch (RuntimeException e) {
			throw new WFEngineException(String.format(ResManager.loadKDString("单据节点[%s]计算入口线失败，请关注数据正确性。",
					"BillTaskActivityBehavior_1", "bos-wf-engine", new Object[0]), execution.getActivityId()), e);
		}

	}

	@Override
	public TaskEntity buildTaskEntity(DelegateExecution execution) {
		TaskEntity task = super.buildTaskEntity(execution);
		// 修改默认发起人
		if (WfUtils.isEmpty(task.getSenderId())) {
			// 默认发起人：流程启动者
			Long startUserId = execution.getStartUserId();
			task.setSenderId(String.valueOf(startUserId));
			task.setSenderName(WfUtils.findUserName(startUserId));
		}
		// Only an empty or "willHandled" state, compared case-insensitively, becomes unConverted;
		// any other state set by the parent is kept.
		if (WfUtils.isEmpty(task.getHandleState()) || "willHandled".equalsIgnoreCase(
				task.getHandleState())) {
			task.setHandleState("unConverted");
		}
		// 待办动态表单标识
		task.setFormKey(task.getEntityNumber());

		return task;
	}

	@Override
	protected boolean canCreateTodo(CommandContext commandContext, String taskId, DelegateExecution execution) {
		String type = "";
		// The incoming flow is computed for this execution; it is null when no incoming flow
		// was found.
		SequenceFlow incomingFlow = getIncomingFlow((ExecutionEntity) execution);
		BillRelationshipModel conversionInfo = incomingFlow.getBillRelationshipModel();
		if (conversionInfo != null) {
			type = conversionInfo.getConversionMode();
		}
		if ("auto".equals(type)) {
			return false;
		}
		return true;
	}

}
