/*
 * Replaces a user task's participants with a given list. It validates the input, saves the task
 * entity, deletes the task's identity links and the old participants' client to-dos, then links
 * each new user as participant. If the flow element type is YunzhijiaTask, it also rewrites the
 * parent task's team member variables. For user tasks that allow to-dos and are shown in the task
 * center, it creates transfer to-dos for the new users. The TaskInfo passed in is cast straight to
 * TaskEntity.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.WFErrorCode;

public class updateTaskInfoAndParticipantCmd implements Command<Object>, Serializable {

    private static final long serialVersionUID = -7483627450637339858L;
    private TaskInfo taskinfo;
    private List<Long> userIds;

    public updateTaskInfoAndParticipantCmd(TaskInfo taskinfo, List<Long> userIds) {
        this.taskinfo = taskinfo;
        this.userIds = userIds;
    }

    @Override
    public Object execute(CommandContext commandContext) {
        // Fails with an illegal-argument error before any write if the task or its id is missing,
        // and likewise for an empty user list.
        if (WfUtils.isNullObject(taskinfo) || WfUtils.isEmpty(taskinfo.getId())) {
            throw new KDException(WFErrorCode.illegAlargumentException(), ResManager
                .loadKDString("传入参数错误，taskinfo 为空或没有Id！请检查参数", "updateTaskInfoAndParticipantCmd_1", "bos-wf-engine", new Object[0]));
        }
        if (CollectionUtil.isEmpty(userIds)) {
            throw new KDException(WFErrorCode.illegAlargumentException(),
                ResManager
                    .loadKDString("传入参数错误，userIds不能为空！请检查参数", "updateTaskInfoAndParticipantCmd_2", "bos-wf-engine", new Object[0]));
        }
        TaskEntity task = (TaskEntity)taskinfo;
        Long taskId = task.getId();
        // The old participant set is read before the identity links are deleted, because it drives
        // both the to-do deletion and the parent task update below.
        Set<Long> participants = task.getParticipants();
        // 更新task实例信息
        commandContext.getTaskEntityManager().update(task);

        // 重新设置任务participantId
        // 删除当前参与人
        IdentityLinkEntityManager imgr = commandContext.getIdentityLinkEntityManager();
        // Links are cleared first so that the loop below leaves only the new users as
        // participants.
        imgr.deleteIdentityLinksByTask(task);
        // 删除本任务生成的客户端代办
        if (participants != null && participants.size() > 0)
            commandContext.getMessageService().deleteToDo(taskId, new ArrayList<>(participants));
        // 重新设置执行人
        for (Long userId : userIds) {
            task.addUserIdentityLink(userId, "participant");
        }

        // 如果是云之家任务，同步最新的处理人给主任务
        FlowElement elem =
            ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey());
        String elementType = elem.getType();
        if ("YunzhijiaTask".equals(elementType)) {
            updateYZJVariableInstance(commandContext, participants);
        }

        // 创建客户端待办
        if (elem != null && userIds != null && (elem instanceof UserTask) && ((UserTask)elem).isAllowSendTodo()
            && !((UserTask)elem).isHideTaskInCenter()) {
            commandContext.getMessageService().createTransferToDo(taskId, userIds);
        }
        return null;
    }

    /**
     * 更新主任务云之家的variable
     *
     * @param commandContext
     */
    private void updateYZJVariableInstance(CommandContext commandContext, Set<Long> participants) {
        // The parent is found through the TaskInfo's parentTaskId.
        Long parentTaskId = taskinfo.getParentTaskId();
        TaskEntity parentTask = commandContext.getTaskEntityManager().findById(parentTaskId);
        Set<Long> updateParticipantIds = parentTask.getParticipants();
        // Writes only when the parent already has participants and the set really changed: old
        // {1,2} against new [2,1] writes nothing, while old {1,2} against new [2,3] removes 1 and
        // adds 3.
        if (updateParticipantIds != null && updateParticipantIds.size() > 0 && participants != null
            && (participants.size() != userIds.size() || !participants.containsAll(userIds) || !userIds.containsAll(participants))) {
            // Old ids are removed before new ones are added, so a user in both lists stays a
            // member.
            for (Long userId : participants) {
                updateParticipantIds.remove(userId);
            }
            for (Long userId : userIds) {
                updateParticipantIds.add(userId);
            }

            // The three variables are built from the same updated set: ids joined by commas, then
            // the formatted and plain localized names as JSON.
            parentTask.setVariableLocal("teamMembers", WfUtils.listToString(updateParticipantIds, ","));
            ILocaleString participantNameFormater = ParticipantHelper.getUserNameFormatValue(parentTask, updateParticipantIds);
            parentTask.setVariableLocal("teamMemberNamesFormat", SerializationUtils.toJsonString(participantNameFormater));
            List<Long> updateParticipantNameList = new ArrayList<Long>(updateParticipantIds);
            ILocaleString updateParticipantName =
                commandContext.getProcessEngineConfiguration().getTaskHelper().getParticipantName(updateParticipantNameList);
            parentTask.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(updateParticipantName));
        }
    }
}
