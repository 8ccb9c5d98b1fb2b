/*
 * Decides whether every task in a batch may be circulated (抄送). execute passes the stored id list
 * to isAllTasksAllowCirculate, which asks the static per-task check for each id and stops at the
 * first refusal. The per-task check reads the historic task record and resolves the task's process
 * model. For user, audit and Yunzhijia tasks it defers to the node's circulate model; every other
 * path is a refusal.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 批量任务是否可以抄送
 */
public class AllTasksAllowCirculateCmd implements Command<Boolean> {

	private List<Long> taskIds;

	public AllTasksAllowCirculateCmd(List<Long> taskIds) {
		this.taskIds = taskIds;
	}

	@Override
	public Boolean execute(CommandContext commandContext) {
		return isAllTasksAllowCirculate(commandContext, taskIds);
	}

	/**
	 * An empty list yields true, since the loop never runs. For ids 1, 2 and 3 where 2 is refused,
	 * id 3 is never checked.
	 */
	public boolean isAllTasksAllowCirculate(CommandContext commandContext, List<Long> taskIds) {
		boolean isTaskAllowCirculate = true;
		for (Long taskId : taskIds) {
			if (!isTaskAllowCirculate(commandContext, taskId)) {
				isTaskAllowCirculate = false;
				break;
			}
		}
		return isTaskAllowCirculate;
	}

	public static boolean isTaskAllowCirculate(CommandContext commandContext, Long taskId) {
		// Only the listed columns are loaded, which covers every getter used below; an id with no
		// historic record leaves the result false.
		HistoricTaskInstanceEntity taskEntity = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId, 
				String.format("%s,%s,%s,%s,%s,%s",
						"id", "taskDefinitionKey", "processInstanceId", "processDefinitionId", "category", "source"));
		boolean isTaskAllowCirculate = false;
		if (null != taskEntity) {
			String taskSource = taskEntity.getSource();
			// Tasks whose source is not "wf", compared ignoring case, are refused before the
			// process model is loaded.
			if (!taskSource.equalsIgnoreCase("wf")) {
				return isTaskAllowCirculate;
			}
			Long processInstanceId = taskEntity.getProcessInstanceId();
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(taskEntity.getProcessDefinitionId(), processInstanceId);
			String currentActivityId = taskEntity.getTaskDefinitionKey();
			String category = taskEntity.getCategory();
			FlowElement flowElement = bpmnModel.getFlowElement(currentActivityId);
			// Other categories, such as BillTask, fall to default and stay false.
			switch (category) {
			case "UserTask":
			case "AuditTask":
			case "YunzhijiaTask":
				isTaskAllowCirculate = isAllowCirculate((UserTask) flowElement);
				break;
			default:
				break;
			}
		}
		return isTaskAllowCirculate;
	}

	/**
	 * 是否可以抄送
	 */
	private static boolean isAllowCirculate(UserTask userTask) {
		boolean isTaskAllowCirculate = false;
		CirculateModel circulateModel = userTask.getCirculateModel();
		if (null != circulateModel) {
			isTaskAllowCirculate = circulateModel.isCirculateWhenMatch();
		} else {
			// 未配置抄送模型时默认允许抄送
			isTaskAllowCirculate = true;
		}
		return isTaskAllowCirculate;
	}
}
