/*
 * Withdraws a transfer of a coordination task. It deletes the transfer handle log entries from the
 * given owner's transfer onward. The coordinate identity link held by the last transferee is then
 * either deleted or handed back to that owner. execute runs the withdrawal and turns any failure
 * into a WFTaskException. withdrawTansfer records a withdraw operation log first, then changes
 * handle logs, runtime and historic identity links, rule task relations and to-do messages in that
 * order, all through one CommandContext. When the requesting user is already a coordinate
 * participant of the task, only the transferee's links are deleted and no to-do is rebuilt.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFTaskException;

public class WithdrawTansferCoordinateTaskCmd implements Command<Void> {

    /**
     * Task whose coordinate transfer is being withdrawn.
     */
    private Long taskId;

    /**
     * User whose transfer is withdrawn: it is compared with each handle log's owner id and becomes
     * the new holder of the transferee's coordinate link.
     */
    private Long ownerId;

    public WithdrawTansferCoordinateTaskCmd(Long taskId, Long ownerId) {
        this.taskId = taskId;
        this.ownerId = ownerId;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        try {
            withdrawTansfer(commandContext, taskId, ownerId);
            return null;
        } catch (Exception e) {
            // Every exception from the withdrawal is rethrown as a WFTaskException. This includes
            // an index error from an empty lookup below. The original exception is kept as the
            // cause and its message is reused, with a localized text built from the configured
            // transfer name.
            ErrorCode errorCode = new ErrorCode("bos.wf.WithdrawTansferCoordinateTaskCmd", String
                    .format(ResManager.loadKDString("%s撤回失败!", "WithdrawTansferCoordinateTaskCmd_0", "bos-wf-engine", new Object[0]),
                            WfConfigurationUtil.getTransferName()));
            throw new WFTaskException(e, errorCode, e.getMessage());
        }
    }

    private void withdrawTansfer(final CommandContext commandContext, final Long taskId, Long ownerId) {

        //保存操作日志
        saveOperationLog(commandContext, taskId);

        //查询任务当前的转交人
        Long transferId = null;
        List<Long> deleteTaskHandleLogIds = new ArrayList<Long>();
        // Once this turns true it stays true, so the matching entry and every entry after it in
        // the returned order are collected. Example: with entries owned by A and then B, ownerId B
        // collects only the second entry, ownerId A collects both, and an unknown owner collects
        // none.
        Boolean isFindRecord = Boolean.FALSE;
        List<TaskHandleLogEntity> entities =
                commandContext.getTaskHandleLogEntityManager().findEntitiesByTaskIdAndType(taskId, "transfer");
        // transferId is always the assignee of the last entry, whether or not a match was found.
        // With no entries it stays null, the delete list stays empty, and the later lookups run
        // with a null user.
        int entitiesSize = entities.size();
        //如果不为空
        if (0 != entitiesSize) {
            for (TaskHandleLogEntity entity : entities) {
                //如果当前记录的ownerid和传入的参数ownerId相等
                if (!isFindRecord && ownerId.equals(entity.getOwnerId())) {
                    isFindRecord = Boolean.TRUE;
                }
                //从找到的记录开始，之后的记录都删除
                if (isFindRecord) {
                    deleteTaskHandleLogIds.add(entity.getId());
                }

            }
            //assigneeid记录的是处理人，ownerid记录的是任务的授权人
            transferId = entities.get(entitiesSize - 1).getAssigneeid();
        }

        //删除被撤回的转交处理记录
        commandContext.getTaskHandleLogEntityManager().deleteEntitiesByTaskHandleLogIds(deleteTaskHandleLogIds);

        String participantType = "coordinate";
        // The check is made for the current request user, not for ownerId. In that case only the
        // transferee's first runtime and first historic coordinate links are deleted and the
        // method returns early, leaving rule relations and to-dos unchanged.
        boolean isCoordinator = CoordinateRecordUtil
                .isParticipant(taskId, RequestContext.get().getUserId(), "coordinate");
        if (isCoordinator) {
            IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
            List<IdentityLinkEntity> identityLinkEntitys =
                    identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, transferId, participantType);
            if (identityLinkEntitys != null && !identityLinkEntitys.isEmpty()) {
                identityLinkEntityManager.delete(identityLinkEntitys.get(0));
            }
            HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager =
                    commandContext.getHistoricIdentityLinkEntityManager();
            List<HistoricIdentityLinkEntity> entity =
                    historicIdentityLinkEntityManager.findHistoricIdentityLinksByTaskUserGroupAndType(
                            taskId, transferId, participantType);
            if (entity != null && !entity.isEmpty()) {
                historicIdentityLinkEntityManager.delete(entity.get(0));
            }
            return;
        }
        //查询授权人
        HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager =
                commandContext.getHistoricIdentityLinkEntityManager();
        // The owner's own historic coordinate link supplies the transfer opinion to restore.
        // get(0) on an empty result throws, and execute wraps that exception.
        List<HistoricIdentityLinkEntity> ownerEntity =
                historicIdentityLinkEntityManager.
                        findHistoricIdentityLinksByTaskUserGroupAndType(taskId, ownerId, participantType);
        //查询授权人转交意见
        ILocaleString transferOpinion = ownerEntity.get(0).getTransferOpinion();

        //更新正在执行任务人的信息
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        List<IdentityLinkEntity> identityLinkEntitys =
                identityLinkEntityManager.findIdentityLinkByTaskUserAndType(taskId, transferId, participantType);
        // The transferee's runtime link is reused rather than recreated: its user, opinion, name
        // and formatted name are all switched to the owner.
        IdentityLinkEntity identityLinkEntity = identityLinkEntitys.get(0);
        identityLinkEntity.setTransferOpinion(transferOpinion);
        identityLinkEntity.setUserId(ownerId);
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        ArrayList<Long> formatUserIds = new ArrayList<Long>();
        formatUserIds.add(ownerId);
        // The formatted name is computed for the owner alone, in the context of this task.
        ILocaleString userNameFormatValue =
                ParticipantHelper.getUserNameFormatValue(taskEntity, formatUserIds);
        identityLinkEntity.setUserNameFormatter(userNameFormatValue);
        identityLinkEntity.setUserName(WfUtils.findUserName(ownerId));
        identityLinkEntityManager.update(identityLinkEntity);

        //更新历史表执行人信息
        List<HistoricIdentityLinkEntity> entity =
                historicIdentityLinkEntityManager
                        .findHistoricIdentityLinksByTaskUserGroupAndType(taskId, transferId, participantType);
        // The historic link is switched in the same way, except that its formatted name is not
        // set.
        HistoricIdentityLinkEntity historicIdentityLinkEntity = entity.get(0);
        historicIdentityLinkEntity.setTransferOpinion(transferOpinion);
        historicIdentityLinkEntity.setUserId(ownerId);
        historicIdentityLinkEntity.setUserName(WfUtils.findUserName(ownerId));
        historicIdentityLinkEntityManager.update(historicIdentityLinkEntity);

        //删除转交人的规则任务关联
        commandContext.getRuleTaskRelationEntityManager()
                .deleteEntitiesByTaskIdAndTypeAndUserId(taskId, "coordinate",
                        String.valueOf(transferId));
        //更新代办信息
        List<Long> userIds = new ArrayList<Long>();
        userIds.add(transferId);
        // The transferee's to-do is removed first. The same list is then cleared and reused, so
        // the coordinate to-do is created only for the owner.
        commandContext.getMessageService().deleteToDo(taskId, userIds);
        userIds.clear();
        userIds.add(ownerId);
        commandContext.getMessageService().createCoordinateToDo(taskId, userIds);
    }

    /**
     * 保存撤回操作日志
     */
    private void saveOperationLog(CommandContext commandContext, Long taskId) {

        OperationLogEntity operationLog = new OperationLogEntityImpl();
        // The timestamp comes from the engine clock and the operator is the request user.
        // parseLong throws on a non-numeric user id, and because this log is written first, no
        // handle log has been touched at that point.
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("withdraw");

        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));

        operationLog.setNote(WfUtils.getPromptWordLocaleString("撤回转交的协办任务",
                "WithdrawTansferCoordinateTaskCmd_1", "bos-wf-engine"));

        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);

    }

}
