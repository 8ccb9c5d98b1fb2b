/*
 * Decides whether every task in a batch may be transferred (转交). The loop in
 * isAllTasksAllowTransfer asks the static isAllowTransfer for each stored id and stops at the
 * first refusal. Each task's process model is loaded from its definition and instance ids. The
 * transfer flag is then read from the node matching its task definition key.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 批量任务是否可以转交
 * 
 */
public class AllTasksAllowTransferCmd implements Command<Boolean> {

	private List<Long> taskIds;

	public AllTasksAllowTransferCmd(List<Long> taskIds) {
		this.taskIds = taskIds;
	}

	@Override
	public Boolean execute(CommandContext commandContext) {
		return isAllTasksAllowTransfer(commandContext);
	}

	/**
	 * Reads the ids given to the constructor; an empty list returns true.
	 */
	public boolean isAllTasksAllowTransfer(CommandContext commandContext) {
		boolean isAllTasksAllowTransfer = true;
		for (Long taskId : taskIds) {
			if (!isAllowTransfer(commandContext, taskId)) {
				isAllTasksAllowTransfer = false;
				break;
			}
		}
		return isAllTasksAllowTransfer;
	}

	public static boolean isAllowTransfer(CommandContext commandContext, Long taskId) {
		// Looks the id up through the task entity manager rather than the historic one, loading
		// only these columns; an id with no record leaves the result false.
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId, 
				String.format("%s,%s,%s,%s,%s",
						"id", "taskDefinitionKey", "processInstanceId", "processDefinitionId", "category"));
		boolean isAllowTransfer = false;
		if (null != taskEntity) {
			Long processInstanceId = taskEntity.getProcessInstanceId();
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(taskEntity.getProcessDefinitionId(), processInstanceId);
			String currentActivityId = taskEntity.getTaskDefinitionKey();
			String category = taskEntity.getCategory();
			// Each of the four categories casts the node to its own model type, because the flag
			// is read per type; any other category is refused.
			switch (category) {
			case "UserTask":
				UserTask userTask = (UserTask) bpmnModel.getFlowElement(currentActivityId);
				isAllowTransfer = userTask.isAllowTransfer();
				break;
			case "AuditTask":
				AuditTask auditTask = (AuditTask) bpmnModel.getFlowElement(currentActivityId);
				isAllowTransfer = auditTask.isAllowTransfer();
				break;
			case "YunzhijiaTask":
				YunzhijiaTask yunzhijiaTask = (YunzhijiaTask) bpmnModel.getFlowElement(currentActivityId);
				isAllowTransfer = yunzhijiaTask.isAllowTransfer();
				break;
			case "BillTask":
				BillTask billTask = (BillTask) bpmnModel.getFlowElement(currentActivityId);
				isAllowTransfer = billTask.isAllowTransfer();
				break;
			default:
				break;
			}
		}
		return isAllowTransfer;
	}
}
