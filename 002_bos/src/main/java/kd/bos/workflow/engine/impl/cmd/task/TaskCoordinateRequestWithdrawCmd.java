/*
 * Lets the user who has a "participant" link on a task withdraw pending coordination requests from
 * some or all of the task's coordinators. execute first checks that the caller holds that link and
 * that every selected user still has a "coordinate" link. It then removes the matching runtime
 * links, historic links, rule-task relations and to-dos. Last, it writes an operation log and
 * fires the "afterCoordCancel" task listener. An empty selection means every current coordinator.
 * Failures come back as localized message strings, not exceptions, so callers must read the
 * returned text.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 撤回协办请求Cmd
 */
public class TaskCoordinateRequestWithdrawCmd implements Command<String>, Serializable {

    /**
     * 序列化
     */
    private static final long serialVersionUID = 1L;

    /**
     * 任务ID
     */
    private Long taskId;

    /**
     * 当前用户ID
     */
    private Long currentUserId = Long.valueOf(RequestContext.get().getUserId());

    /**
     * 协办人ID列表
     */
    private List<Long> coordinaterIds;

    /**
     * A null or empty list becomes an empty list, which later stands for "withdraw from all
     * current coordinators", so no step below has to handle null.
     */
    public TaskCoordinateRequestWithdrawCmd(Long taskId, List<Long> coordinaterIds) {
        this.taskId = taskId;
        this.coordinaterIds = CollectionUtils.isEmpty(coordinaterIds) ? new ArrayList<Long>() : coordinaterIds;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // 判断当前用户身份是否是发起人
        List<IdentityLinkEntity> IdentityLinkEntitys =
            commandContext.getIdentityLinkEntityManager().findIdentityLinkByTaskUserAndType(taskId, currentUserId, "participant");
        // The check only asks whether the current user has some "participant" link on this task.
        // Without one, nothing is changed and the refusal text is returned.
        if (CollectionUtil.isEmpty(IdentityLinkEntitys) || IdentityLinkEntitys.get(0) == null) {
            return String.format(ResManager.loadKDString("您不是%s发起人，不能撤回", "TaskCoordinateInviterWithdrawCmd_1",
                "bos-wf-engine", new Object[] {}), WfConfigurationUtil.getCoordinateName());
        }

        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.findIdentityLinksByTaskId(taskId);
        // The IDs of every user who currently holds a "coordinate" link on the task. This set is
        // also the target list when no coordinators were selected.
        Set<Long> ids = new HashSet<>();
        if(CollectionUtil.isNotEmpty(identityLinkEntitys)) {
            for(IdentityLinkEntity identityLinkEntity:identityLinkEntitys) {
                if("coordinate".equals(identityLinkEntity.getType())) {
                    ids.add(identityLinkEntity.getUserId());
                }
            }
        }

        // containsAll is true for an empty selection, so a withdraw-all passes whenever any
        // coordinator exists. For example, ids {1,2} with selection [2,3] fails because 3 is
        // missing, perhaps because that user has already handled the task.
        if(ids.isEmpty() || !ids.containsAll(coordinaterIds)) {
            return String.format(ResManager.loadKDString("所选人员中有非%s人员或%s人已经处理%s任务，不能撤回", "TaskCoordinateInviterWithdrawCmd_3",
                "bos-wf-engine", new Object[] {}), WfConfigurationUtil.getCoordinateName(), WfConfigurationUtil.getCoordinateName(),WfConfigurationUtil.getCoordinateName());
        }

        // Picks between the two modes used by every deletion below: all coordinators (true) or
        // only the selected ones.
        Boolean coorIsEmpty = CollectionUtil.isEmpty(coordinaterIds);

        // 删除流程实例参与者表数据
        for(IdentityLinkEntity identityLinkEntity:identityLinkEntitys) {
            // Deletes a runtime link if it is of type "coordinate" and either all coordinators are
            // targeted or its user was selected.
            if("coordinate".equals(identityLinkEntity.getType()) && (coorIsEmpty || !coorIsEmpty && coordinaterIds.contains(identityLinkEntity.getUserId()))) {
                identityLinkEntityManager.delete(identityLinkEntity);
            }
        }

        // 删除历史参与者数据
        HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager =
            commandContext.getHistoricIdentityLinkEntityManager();
        QFilter q1 = new QFilter("taskId", "=", taskId);
        QFilter q2 = new QFilter("type", "=", "coordinate");
        // q3 is always built but used only in the selected-users branch, so an empty "in" list
        // never reaches the query.
        QFilter q3 = new QFilter("userId", "in", coordinaterIds);
        if(coorIsEmpty) {
            historicIdentityLinkEntityManager.deleteByFilters(new QFilter[] { q1, q2});
        }else {
            historicIdentityLinkEntityManager.deleteByFilters(new QFilter[] { q1, q2, q3 });
        }

        // 删除规则任务关系数据
        RuleTaskRelationEntityManager ruleTaskRelationEntityManager = commandContext.getRuleTaskRelationEntityManager();
        // Rule-task relations take the user ID as a string, so each Long is converted one at a
        // time.
        if(coorIsEmpty) {
            for(Long userId:ids) {
                ruleTaskRelationEntityManager.deleteEntitiesByTaskIdAndTypeAndUserId(taskId, "coordinate",
                    String.valueOf(userId));
            }
        }else {
            for(Long userId:coordinaterIds) {
                ruleTaskRelationEntityManager.deleteEntitiesByTaskIdAndTypeAndUserId(taskId, "coordinate",
                    String.valueOf(userId));
            }
        }

        // 删除待办
        if(coorIsEmpty) {
            // In withdraw-all mode the to-dos are removed for the users collected from the runtime
            // links before they were deleted.
            commandContext.getMessageService().deleteToDo(taskId, ids.stream().collect(Collectors.toList()));
        }else {
            commandContext.getMessageService().deleteToDo(taskId, coordinaterIds);
        }


        // 保存操作日志
        if (WfUtils.isNotEmpty(taskId)) {
            saveOperationLog(commandContext, taskId);

            // The task is looked up again so the listener gets the entity. If it is not found, the
            // listener is skipped but the log has already been saved.
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            if (task != null) {
                Map<String, Object> param = new HashMap<>();
                // Listeners receive the same target users that the deletions used.
                param.put("targetUserId", coorIsEmpty ? ids.stream().collect(Collectors.toList()) : coordinaterIds);
                commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                    .executeAfterTaskListeners(task, "afterCoordCancel", param);
            }
        }

        return ResManager.loadKDString("撤回成功！", "TaskCoordinateInviterWithdrawCmd_4",
            "bos-wf-engine", new Object[] {});
    }

    /**
     * Records a "coordinateCancel" entry owned by the current user. Assignee fields are filled
     * only when users were selected, so a withdraw-all entry has no assignee.
     */
    private void saveOperationLog(CommandContext commandContext, Long taskId) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();

        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("coordinateCancel");
        operationLog.setOwnerId(currentUserId);
        operationLog.setOwner(WfUtils.findUserName(currentUserId));

        if(!CollectionUtil.isEmpty(coordinaterIds)) {
            StringBuilder sb = new StringBuilder();
            for(Long userId:coordinaterIds) {
                sb.append(',').append(userId);
            }

            // Each ID is written with a leading comma, so the first character is dropped: [5,7]
            // gives ",5,7", which becomes "5,7".
            String assigneeIds = sb.substring(1);
            LocaleString assignees = new LocaleString(WfUtils.getUsersName(coordinaterIds));
            operationLog.setAssigneeId(assigneeIds);
            operationLog.setAssignee(assignees);
        }
        operationLog.setNote(WfUtils.getPromptWordLocaleString("撤回协办请求", "TaskCoordinateRequestWithdrawCmd_0", "bos-wf-engine"));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }
}
