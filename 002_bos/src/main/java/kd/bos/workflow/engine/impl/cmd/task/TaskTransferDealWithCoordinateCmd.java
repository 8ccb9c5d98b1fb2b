/*
 * Deletes the coordinate participant data tied to a workflow task when that task is transferred.
 * execute first collects the current task's pending coordinate participants whose ownerid is not
 * 1. It then deletes their participant rows, to-do messages and rule relations. If the task has a
 * parent and transferer ids were given, it finds those users' ownerid-1 coordinate links on the
 * parent task and deletes them against the parent. In the administrator case it finally deletes
 * handled coordinate comments and history participants. The helpers read the mutable taskId field,
 * so the order of steps decides which task each deletion hits.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

/**
 * 删除协同参与人信息
 */

public class TaskTransferDealWithCoordinateCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 当前任务id
     */
    private Long taskId;
    /**
     * 是否为管理员代处理
     */
    private Boolean isAdministrator = Boolean.FALSE;
    /**
     * 转签的参与人id
     */
    private String transfererId;

    /**
     * Column names shared by the query filters below; "type" is written inline instead.
     */
    private static final String USERID = "userid";
    private static final String OWNERID = "ownerid";
    private static final String TASKIDSTR = "taskid";

    /**
     * 管理员代处理任务
     */
    public TaskTransferDealWithCoordinateCmd(Long taskId, String transfererId, Boolean isAdministrator) {
        this.taskId = taskId;
        this.transfererId = transfererId;
        this.isAdministrator = isAdministrator;
    }

    /**
     * isAdministrator keeps its FALSE default here, so execute never deletes handled coordinate
     * records for commands built this way.
     */
    public TaskTransferDealWithCoordinateCmd(Long taskId, String transfererId) {
        this.taskId = taskId;
        this.transfererId = transfererId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // 未处理的协同
        List<Long> userIds = getUndealCoordinateParticipants();
        // The deletions only run when there is at least one user, so the "in" filters never
        // receive an empty list.
        if (!userIds.isEmpty()) {
            deleteCoordinateInfo(commandContext, userIds);
        }
        // The task is loaded only to read its parent id, which decides whether the second,
        // parent-level cleanup runs.
        TaskEntity taskInfo = commandContext.getTaskEntityManager().findById(taskId);

        if (WfUtils.isNotEmpty(taskInfo.getParentTaskId()) && WfUtils.isNotEmpty(this.transfererId)) {
            //处理一个任务中，既由转签发起的协同，又有原执行人发起的协同
            String[] transfererIds = this.transfererId.split(",");
            List<Long> transfererUserIds = new ArrayList<>(transfererIds.length);
            for (String id : transfererIds) {
                transfererUserIds.add(Long.valueOf(id));
            }
            QFilter userQueryFilter = new QFilter(USERID, "in", transfererUserIds);
            QFilter typeQueryFilter = new QFilter("type", "=", "coordinate");
            // This picks only ownerid-1 coordinate links on the parent task, the opposite of the
            // ownerid != 1 filter used for the current task's pending participants.
            QFilter ownerIdQueryFilter = new QFilter(OWNERID, "=", 1);
            QFilter taskIdQueryFilter = new QFilter(TASKIDSTR, "=", taskInfo.getParentTaskId());
            List<IdentityLinkEntity> idLinks =
                commandContext.getIdentityLinkEntityManager().findByQueryFilters(new QFilter[] {userQueryFilter, typeQueryFilter, ownerIdQueryFilter, taskIdQueryFilter});
            if (CollectionUtil.isNotEmpty(idLinks)) {
                List<Long> userIdsResult = new ArrayList<Long>();
                for (IdentityLinkEntity idl : idLinks) {
                    Long uId = idl.getUserId();
                    // Several links can carry the same user, so duplicates are dropped before the
                    // deletions.
                    if (!userIdsResult.contains(uId)) {
                        userIdsResult.add(uId);
                    }
                }
                // The field is overwritten because deleteCoordinateInfo and
                // deleteDealCoordinateRecords both read this.taskId. From here on, both act on the
                // parent task, not the original one.
                this.taskId = taskInfo.getParentTaskId();
                deleteCoordinateInfo(commandContext, userIdsResult);
            }
        }
        if (isAdministrator) {
            deleteDealCoordinateRecords();
        }
        return null;
    }

    /**
     * Every step uses the same user list and task id: participant rows first, then to-do messages,
     * then rule relations.
     */
    private void deleteCoordinateInfo(CommandContext commandContext, List<Long> userIds) {
        // 删除未处理的协同参与人
        deleteUndealCoordinateParticipant(userIds, this.taskId);
        deleteCoordinateMessage(commandContext, userIds, this.taskId);
        deleteRuleTaskRelation(userIds, this.taskId);
    }

    /**
     * 删除已处理的协同参与人和相应的协同批注信息
     */
    private void deleteDealCoordinateRecords() {
        QFilter taskIdFilter = new QFilter(TASKIDSTR, "=", this.taskId);
        QFilter typeFilter = new QFilter("type", "=", "coordinate");
        // Rows with ownerid 1 are kept; only the other handled coordinate comments and history
        // participants go.
        QFilter ownerIdFilter = new QFilter(OWNERID, "!=", 1);
        DeleteServiceHelper.delete("wf_hicomment", new QFilter[] {taskIdFilter, typeFilter, ownerIdFilter});
        DeleteServiceHelper.delete("wf_hiparticipant", new QFilter[] {taskIdFilter, typeFilter, ownerIdFilter});
    }

    /**
     * 删除待办事项
     */
    private void deleteCoordinateMessage(CommandContext commandContext, List<Long> userIds, Long taskId) {
        // 删除待办消息
        commandContext.getMessageService().deleteToDo(taskId, userIds, false, true);
    }

    /**
     * 删除协同参与人规则
     */
    private void deleteRuleTaskRelation(List<Long> userIds, Long taskId) {
        // Rule relations mark coordinate rows through "ruletype", not the "type" column the
        // participant tables use.
        QFilter taskIdFilter = new QFilter(TASKIDSTR, "=", taskId);
        QFilter typeFilter = new QFilter("ruletype", "=", "coordinate");
        QFilter userIdFilter = new QFilter(USERID, "in", userIds);
        DeleteServiceHelper.delete("wf_ruletaskrelation", new QFilter[] {taskIdFilter, typeFilter, userIdFilter});
    }

    /**
     * 删除未处理的协同参与人
     */
    private void deleteUndealCoordinateParticipant(List<Long> userIds, Long taskId) {
        QFilter taskIdFilter = new QFilter(TASKIDSTR, "=", taskId);
        QFilter typeFilter = new QFilter("type", "=", "coordinate");
        QFilter userIdFilter = new QFilter(USERID, "in", userIds);
        DeleteServiceHelper.delete("wf_participant", new QFilter[] {taskIdFilter, typeFilter, userIdFilter});
        // In the history table only rows with a null endtime are removed, so finished history
        // entries for these users stay.
        QFilter endTimeFilter = new QFilter("endtime", "is null", Boolean.TRUE);
        DeleteServiceHelper.delete("wf_hiparticipant", new QFilter[] {taskIdFilter, typeFilter, endTimeFilter, userIdFilter});
    }

    /**
     * 获取当前任务中所有未处理的协同参与人
     */
    private List<Long> getUndealCoordinateParticipants() {
        List<Long> userIds = new ArrayList<Long>();
        QFilter taskIdFilter = new QFilter(TASKIDSTR, "=", this.taskId);
        QFilter typeFilter = new QFilter("type", "=", "coordinate");
        // Same ownerid != 1 rule as deleteDealCoordinateRecords, so ownerid-1 participants are
        // never collected here.
        QFilter ownerIdFilter = new QFilter(OWNERID, "!=", 1);
        DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load("wf_participant", USERID, new QFilter[] {taskIdFilter, typeFilter, ownerIdFilter});
        // A null or empty load result yields an empty list, which execute treats as nothing to
        // delete.
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long userId = dynamicObject.getLong(USERID);
                // One user can have several participant rows; the contains check keeps each id
                // once.
                if (!userIds.contains(userId)) {
                    userIds.add(userId);
                }
            }
        }
        return userIds;
    }

}
