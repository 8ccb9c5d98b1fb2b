/*
 * Adds users to the running parallel multi-instance task that a business key has at a given node.
 * Execute checks the inputs, takes the first current task found, requires its category and flow
 * element to be a YunzhijiaTask, merges the new users into the task's teamMembers variable,
 * refreshes the stored name variables and asks the behavior to add one instance per new user. When
 * the recovery flag is set, users who already approved under this task are handed to
 * recoverInstances instead of getting new instances.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 给会审任务添加参与人
 */
public class AddJointAuditParticipantsCmd implements Command<Void> {

	private String businesskey;
	
	private String nodeId;
	
	/**
	 * Changed in place during execute: approved and already-present users are removed from the
	 * caller's list before it is replaced by the filtered list.
	 */
	private List<Long> participants; 
	
	/**
	 * Only checked for the Revovery key and passed on to recoverInstances.
	 */
	private Map<String, String> variables;

	public AddJointAuditParticipantsCmd(String businesskey, String nodeId, List<Long> participants,
			Map<String, String> variables) {
		this.businesskey = businesskey;
		this.nodeId = nodeId;
		this.participants = participants;
		this.variables = variables;
	}


	@Override
	public Void execute(CommandContext commandContext) {
		if (WfUtils.isEmpty(businesskey) || WfUtils.isEmpty(nodeId) || participants == null || participants.isEmpty()) {
			throw new KDException("invalid parameters.");
		}

		List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTaskIdByBusinessKeyAndNodeId(businesskey,
				nodeId);
		if (tasks == null || tasks.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString("\u8282\u70b9\u5fc5\u987b\u662f\u5f53\u524d\u8282\u70b9!", "AddJointAuditParticipantsCmd_0", "bos-wf-engine", new Object[0]));
		}

		// Only the first task found for the key and node is changed, even when the lookup returns
		// several.
		TaskEntity task = tasks.get(0);

		if (!BpmnModelUtil.instanceofYunzhijiaTask(task.getCategory())) {
			throw new KDBizException(
					ResManager.loadKDString("\u8282\u70b9\u5fc5\u987b\u662f\u4f1a\u5ba1\u8282\u70b9!", "AddJointAuditParticipantsCmd_1", "bos-wf-engine", new Object[0]));
		}

		FlowElement elem = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), nodeId);
		if (elem instanceof YunzhijiaTask) {
			Object behavior = ((YunzhijiaTask) elem).getBehavior();
			// A YunzhijiaTask whose behavior is not parallel multi-instance falls through and
			// returns null without any change.
			if (behavior instanceof ParallelMultiInstanceBehavior) {
				if (task.getExecution() == null) {
					return null;
				}
				
				
				String ids = (String) task.getVariableLocal("teamMembers");
				Set<Long> userIds = new HashSet<>(participants.size());
				// Current members come from the comma-separated teamMembers variable; the set
				// drops duplicates.
				userIds.addAll(WfUtils.stringToCollection(ids, ","));
				
				
				List<HistoricTaskInstanceEntity> approvedExcecution = new ArrayList<>(userIds.size());
				boolean recovery = ((variables != null) && (variables.get("Revovery") != null));
				if (recovery) {
					// 恢复时
					List<HistoricTaskInstanceEntity> approvedTasks = commandContext
							.getHistoricTaskInstanceEntityManager().findApprovedTaskByParentTaskId(task.getProcessInstanceId(), task.getId());
					if (approvedTasks != null && !approvedTasks.isEmpty()) {
						for (HistoricTaskInstanceEntity entity : approvedTasks) {
							// Each approved user is moved from the list to add to the list to
							// recover, so that user does not also get a fresh instance.
							if (participants.contains(entity.getAssigneeId())) {
								approvedExcecution.add(entity);
								participants.remove(entity.getAssigneeId());
							}
						}

					}
				}
				
				// 移除已经存在在 参与人列表里的用户id
				Iterator<Long> iter = participants.iterator();
				while (iter.hasNext()) {
					if (userIds.contains(iter.next()))
						iter.remove();
				}
				// Example: teamMembers "1,2" and participants [2,3] leave [3]; if the enable
				// filter keeps 3, teamMembers becomes ids 1, 2 and 3 in HashSet order and one
				// instance is added for 3. If nothing is left, no variable or instance changes.
				if (!participants.isEmpty()) {
					participants = WfUtils.filterEnableUsers(participants);
					if (!participants.isEmpty()) {
						userIds.addAll(participants);
						task.setVariableLocal("teamMembers", WfUtils.listToString(userIds, ","));
						List<Long> userIdList = new ArrayList<>(userIds);
						// Names are built from the whole merged set, not just the new users, so
						// the stored names keep matching teamMembers.
						ILocaleString participantName = commandContext.getProcessEngineConfiguration().getTaskHelper().getParticipantName(userIdList);
						if (WfUtils.isNotEmpty(participantName)) {
							task.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(participantName));
						}
						// 参与人变更后，重置用户名格式化名称
						ILocaleString participantNameFormater = ParticipantHelper.getUserNameFormatValue(task, userIds);
						if (WfUtils.isNotEmpty(participantNameFormater)) {
							task.setVariableLocal("teamMemberNamesFormat", SerializationUtils.toJsonString(participantNameFormater));
						}
						((ParallelMultiInstanceBehavior) behavior).addInstances(task.getExecution(), participants);
					}
				}
				
				
				// Recovery runs even when no new user was added.
				if (recovery && !approvedExcecution.isEmpty()) {
					((ParallelMultiInstanceBehavior) behavior).recoverInstances(approvedExcecution, variables);
				}

			}
		}else{
			throw new KDBizException(
					ResManager.loadKDString("\u8282\u70b9\u4e0d\u652f\u6301\u6216\u8005\u4e0d\u662f\u4eba\u5de5\u5904\u7406\u7c7b\u8282\u70b9\uff01", "AddJointAuditParticipantsCmd_3", "bos-wf-engine", new Object[0]));
		}

		return null;
	}

}
