/*
 * Removes given users from a running joint-audit (parallel multi-instance) task. It finds the
 * current task for the business key and node, checks that the node is a joint-audit node, and
 * strips the users from the task-local teamMembers list. It refreshes the stored display names and
 * asks the multi-instance behavior to remove the matching instances.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.ParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * <p>Title:RemoveJointAuditParticipantsCmd</p>
 * <p>Description:移除会审任务执行人</p>
 */
public class RemoveJointAuditParticipantsCmd implements Command<Void> {

	private String businesskey;
	
	private String nodeId;
	
	private List<Long> participants;
	
	public RemoveJointAuditParticipantsCmd(String businesskey, String nodeId, List<Long> participants) {
		this.businesskey = businesskey;
		this.nodeId = nodeId;
		this.participants = participants;
	}
	
	@Override
	public Void execute(CommandContext commandContext) {

		// All three inputs are required; an empty participant list is rejected rather than treated
		// as a no-op.
		if (WfUtils.isEmpty(businesskey) || WfUtils.isEmpty(nodeId) || participants == null || participants.isEmpty()) {
			throw new IllegalArgumentException("invalid parameters.");
		}

		List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTaskIdByBusinessKeyAndNodeId(businesskey, nodeId);
		// No task for the key and node means the node is not the current one.
		if (tasks == null || tasks.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("节点必须是当前节点!","RemoveJointAuditParticipantsCmd_0","bos-wf-engine",new Object[0]));
		}

		// Only the first returned task is inspected and updated.
		TaskEntity task = tasks.get(0);
		if (!BpmnModelUtil.instanceofYunzhijiaTask(task.getCategory())) {
			throw new KDBizException(ResManager.loadKDString("节点必须是会审节点!","RemoveJointAuditParticipantsCmd_1","bos-wf-engine",new Object[0]));
		}
		
		FlowElement elem = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), nodeId);
		if (elem instanceof YunzhijiaTask) {
			Object behavior = ((YunzhijiaTask) elem).getBehavior();
			// When the behavior is not parallel multi-instance, or the task has no execution, the
			// command ends without any change or error.
			if (behavior instanceof ParallelMultiInstanceBehavior && task.getExecution() != null) {
				String ids = (String) task.getVariableLocal("teamMembers");
                Set<Long> userIds = new HashSet<>(participants.size());
                userIds.addAll(WfUtils.stringToCollection(ids, ","));
                Boolean match = false;
                // Removes every team member listed in participants. Example: teamMembers "1,2,3"
                // and participants [2,5] leave {1,3} with match true; 5 is ignored here.
                Iterator<Long> iter = userIds.iterator();
                while (iter.hasNext()) {
                    if (participants.contains(iter.next())) {
                        iter.remove();
                        match = true;
                    }
                }
				if(match) {
					// Nothing is written or removed unless at least one participant was actually
					// on the team.
					task.setVariableLocal("teamMembers", WfUtils.listToString(userIds, ","));

					List<Long> t = new ArrayList<>(userIds);
					// Display names are rebuilt from the remaining members and stored as JSON only
					// when non-empty, so a stale value stays if the helper returns empty.
					ILocaleString participantName = commandContext.getProcessEngineConfiguration().getTaskHelper()
							.getParticipantName(t);
					if (WfUtils.isNotEmpty(participantName)) {
						task.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(participantName));
					}
                    //维护名称格式化多语言
                    ILocaleString participantNameFormater = ParticipantHelper.getUserNameFormatValue(task, userIds);
                    if (WfUtils.isNotEmpty(participantNameFormater)) {
                        task.setVariableLocal("teamMemberNamesFormat", SerializationUtils.toJsonString(participantNameFormater));
                    }

					((ParallelMultiInstanceBehavior) behavior).removeInstances(task, participants);
				}
			}
		} else {
			throw new KDBizException(ResManager.loadKDString("节点不存在或者不是会审节点！","RemoveJointAuditParticipantsCmd_2","bos-wf-engine",new Object[0]));
		}
		
		return null;
	}

}
