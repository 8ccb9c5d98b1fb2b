/*
 * Lets a coordinator take back their own handling of a coordination request on a task. execute
 * runs three steps in order: it logs the action, rebuilds the current user's "coordinate"
 * participant rows from their historic record, and then tells the requesters and re-creates the
 * user's coordination to-do. In the rebuild, the historic link and the stored comment's visibility
 * flag are read first. The user's coordinate comment, attachments and historic participant rows
 * are then deleted. Runtime and historic participant rows plus a rule-task relation are saved
 * again from that first historic link. The message and to-do steps run even when no historic link
 * was found.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 撤回协办Cmd
 */
public class TaskCoordinateWithdrawCmd implements Command<String>, Serializable {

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
     * Field names shared by the query filters and the dynamic objects built below.
     */
    private static final String TASKIDFIELD = "taskid";

    private static final String USERID = "userid";

    private static final String ISPUBLIC = "ispublic";

    public TaskCoordinateWithdrawCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // The task is loaded before anything changes. Its bill number, process instance and
        // definition key are used only by the messaging step.
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);

        // 保存操作日志
        saveOperationLog(commandContext, taskId);

        // 恢复当前用户的协办参与人数据
        withdrawParticipant(commandContext);

        // 发送撤回消息并重新生成协办待办
        dealWithMobInfo(commandContext, taskEntity);

        return ResManager.loadKDString("撤回成功！", "TaskCoordinateWithdrawCmd_6",
            "bos-wf-engine", new Object[] {});
    }

    /**
     * Removes the current user's coordinate comment on the task and their historic coordinate
     * participant rows. Attachments are filtered only by task and user, so every attachment that
     * user has on the task is removed.
     */
    private void deleteData() {
        QFilter q1 = new QFilter("type", "=", "coordinate");
        QFilter q2 = new QFilter(TASKIDFIELD, "=", this.taskId);
        QFilter q3 = new QFilter(USERID, "=", currentUserId);
        DeleteServiceHelper.delete("wf_hicomment", new QFilter[] {q1, q2, q3 });
        DeleteServiceHelper.delete("wf_hiattachment", new QFilter[] {q2, q3 });
        DeleteServiceHelper.delete("wf_hiparticipant", new QFilter[] {q1, q2, q3});
    }

    private void withdrawParticipant(CommandContext commandContext) {
        // The comment is read before deleteData runs, because deleteData removes the wf_hicomment
        // row that holds the ispublic flag copied below.
        DynamicObject hicomment = getHicomment(this.taskId, this.currentUserId);
        List<HistoricIdentityLinkEntity> hiEntities =
            commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskUserGroupAndType(
                this.taskId, this.currentUserId, "coordinate");
        // If the user has no historic coordinate link, nothing is deleted or restored.
        if (null != hiEntities && !hiEntities.isEmpty()) {
            deleteData();
            // Only the first historic link is used to rebuild the rows, even if several are
            // returned.
            HistoricIdentityLinkEntity hiEntity = hiEntities.get(0);

            // A new runtime participant is filled field by field from the historic link, which
            // puts the user back among the task's active coordinators.
            DynamicObject participant = BusinessDataServiceHelper.newDynamicObject("wf_participant");
            participant.set("type", hiEntity.getType());
            participant.set(USERID, hiEntity.getUserId());
            participant.set(TASKIDFIELD, hiEntity.getTaskId());
            participant.set("processinstanceid", hiEntity.getProcessInstanceId());
            participant.set("processdefid", hiEntity.getProcessDefId());
            participant.set("ownerid", hiEntity.getOwnerId());
            participant.set("transferopinion", hiEntity.getTransferOpinion());
            participant.set("createdate", hiEntity.getCreateDate());
            participant.set("modifydate", hiEntity.getModifyDate());
            participant.set("parenttaskid", hiEntity.getParenttaskid());
            participant.set("priority", hiEntity.getPriority());
            participant.set("username", hiEntity.getUserName());
            participant.set("usernameformatter", hiEntity.getUserNameFormatter());
            // hicomment is null when no coordinate comment exists; ispublic is then left unset.
            if (null != hicomment) {
                participant.set(ISPUBLIC, hicomment.get(ISPUBLIC));
            }
            participant.set("compositetaskid", hiEntity.getCompositeTaskId());
            SaveServiceHelper.save(new DynamicObject[] {participant });

            // The historic participant row is saved again because deleteData removed it. Unlike
            // the runtime row it carries subscribesign and no ispublic.
            DynamicObject hiParticipant = BusinessDataServiceHelper.newDynamicObject("wf_hiparticipant");
            hiParticipant.set("type", hiEntity.getType());
            hiParticipant.set(USERID, hiEntity.getUserId());
            hiParticipant.set(TASKIDFIELD, hiEntity.getTaskId());
            hiParticipant.set("parenttaskid", hiEntity.getParenttaskid());
            hiParticipant.set("processinstanceid", hiEntity.getProcessInstanceId());
            hiParticipant.set("processdefid", hiEntity.getProcessDefId());
            hiParticipant.set("ownerid", hiEntity.getOwnerId());
            hiParticipant.set("transferopinion", hiEntity.getTransferOpinion());
            hiParticipant.set("createdate", hiEntity.getCreateDate());
            hiParticipant.set("modifydate", hiEntity.getModifyDate());
            hiParticipant.set("subscribesign", hiEntity.getSubscribesign());
            hiParticipant.set("priority", hiEntity.getPriority());
            hiParticipant.set("username", hiEntity.getUserName());
            hiParticipant.set("usernameformatter", hiEntity.getUserNameFormatter());
            hiParticipant.set("compositetaskid", hiEntity.getCompositeTaskId());
            SaveServiceHelper.save(new DynamicObject[] {hiParticipant });

            TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, this.taskId, hiEntity.getUserId(),
                "coordinate");
        }
    }

    /**
     * Loads only the ispublic field of the user's coordinate comment on the task.
     */
    private DynamicObject getHicomment(Long taskId, Long userId) {
        QFilter q1 = new QFilter(TASKIDFIELD, "=", taskId);
        QFilter q2 = new QFilter(USERID, "=", userId);
        QFilter q3 = new QFilter("type", "=", "coordinate");
        return BusinessDataServiceHelper.loadSingle("wf_hicomment", ISPUBLIC, new QFilter[] {q1, q2, q3 });
    }

    /**
     * The withdrawal message is sent before the to-do is re-created. The task entity must be
     * non-null here.
     */
    private void dealWithMobInfo(CommandContext commandContext, TaskEntity taskEntity) {
        sendTextMessage(commandContext, taskEntity.getBillNo(), taskEntity.getProcessInstanceId(),
            taskEntity.getTaskDefinitionKey());
        createToDo(commandContext);
    }

    private void sendTextMessage(CommandContext commandContext, String billNo, Long proInstId, String actId) {
        // Recipients are the owners of the user's historic coordinate links, one entry per link.
        // No message is sent when the list is empty.
        List<Long> ownerIds = getOwnerIds(commandContext);
        if (!ownerIds.isEmpty()) {
            Object userName = UserServiceHelper.getUserInfoByID(currentUserId).get("name");
            ILocaleString localeValue =
                WfUtils.getPromptWordLocaleString("您请求%s的单据：%s，已被%s撤回%s！", "TaskCoordinateWithdrawCmd_4", "bos-wf-engine");

            // The template has four placeholders: the coordination name, the bill number, the
            // withdrawing user's name, and the coordination name again. Each language uses its own
            // coordination name.
            String zhCNMsg =
                String.format(localeValue.getLocaleValue_zh_CN(), WfConfigurationUtil.getCoordinateNameByLanguage("zh_CN"), billNo, userName, WfConfigurationUtil.getCoordinateNameByLanguage("zh_CN"));
            String zhTWMsg =
                String.format(localeValue.getLocaleValue_zh_TW(), WfConfigurationUtil.getCoordinateNameByLanguage("zh_TW"), billNo, userName, WfConfigurationUtil.getCoordinateNameByLanguage("zh_TW"));
            String enUSMsg =
                String.format(localeValue.getLocaleValue_en(), WfConfigurationUtil.getCoordinateNameByLanguage("en_US"), billNo, userName, WfConfigurationUtil.getCoordinateNameByLanguage("en_US"));
            MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
            MessageInfo info = MessageServiceUtil.buildMessageInfo(proInstId, actId);
            info.setMessageContent(WfUtils.getMultiLangValue(zhCNMsg, zhTWMsg, enUSMsg));
            info.setUserIds(ownerIds);

            commandContext.getMessageService().sendMessage(ctx, info);
        }
    }

    /**
     * Returns an empty list, never null, when no historic coordinate link exists for this task and
     * the current user.
     */
    private List<Long> getOwnerIds(CommandContext commandContext) {
        List<Long> userIds = new ArrayList<>();
        List<HistoricIdentityLinkEntity> entities =
            commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskUserGroupAndType(
                taskId, currentUserId, "coordinate");
        if (null != entities && !entities.isEmpty()) {
            for (HistoricIdentityLinkEntity entity : entities) {
                userIds.add(entity.getOwnerId());
            }
        }
        return userIds;
    }

    /**
     * The coordination to-do is re-created only for the current user, so it reappears for them to
     * handle.
     */
    private void createToDo(CommandContext commandContext) {
        List<Long> userIds = new ArrayList<>();
        userIds.add(currentUserId);
        commandContext.getMessageService().createCoordinateToDo(taskId, userIds);
    }

    /**
     * Same log type as withdrawing a request, "coordinateCancel", but with no assignee and a
     * different note.
     */
    private void saveOperationLog(CommandContext commandContext, Long taskId) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();

        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("coordinateCancel");
        operationLog.setOwnerId(currentUserId);
        operationLog.setOwner(WfUtils.findUserName(currentUserId));
        operationLog.setNote(WfUtils.getPromptWordLocaleString("撤回协办", "TaskCoordinateWithdrawCmd_7", "bos-wf-engine"));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }
}
