/*
 * Records a coordination request, or the transfer of a held coordination, on a workflow task as a
 * command run inside a command context. execute first checks the chosen users against the task's
 * participants. It then either removes the giving coordinator's links (transfer) or strips the
 * other participant links (plain request). For each user it builds a handle log, computes a
 * subject and saves runtime and historic "coordinate" links plus rule-task relations, then creates
 * to-dos, may send a message, fires "afterCoordReq" listeners and returns a localized summary. The
 * isPublic field is shared state that the transfer branch overwrites before links are saved.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

/**
 * 任务协办请求命令
 */
public class TaskCoordinateRequestCmd implements Command<String>, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String WF_TASK = "wf_task";

    /**
     * Field name used in the fallback query that finds the task's participant link when no link
     * with user id 0 exists.
     */
    private static final String PARENTTASKID = "parenttaskid";

    private Long taskId;

    /**
     * Users who receive the coordination; the list must be non-empty, hold no null ids and name no
     * one already a participant of the task.
     */
    private List<Long> userIds;

    /**
     * Transient, so it is lost if the command is serialized; it becomes the opinion in logs, the
     * transfer opinion on new links, the message content and the listener "opinion" parameter.
     */
    private transient ILocaleString coordinateMsg;

    /**
     * In a plain request this user keeps their participant link and becomes owner of the new
     * links; in a non-automatic transfer it selects whose "coordinate" links are removed.
     */
    private Long ownerId;

    /**
     * True means handing on a coordination already held; false means a new coordination request
     * from a participant.
     */
    private Boolean isTaskCoodinate;

    /**
     * Set only by the nine-argument constructor; when isAuto is true it replaces ownerId and the
     * request user in the transfer lookups and to-do removal.
     */
    private Long origAutoCoorUserId;

    /**
     * May be replaced during execute by the value on the coordinate link being handed on.
     */
    private Boolean isPublic;

    /**
     * Fixed when the command is constructed, not when it runs; used as the end time of closed
     * historic coordinate links.
     */
    private Date currentDate = WfUtils.now();
    
    private Boolean isAuto = false;
    
	/**
	 * Transient and set only by the dynInfo constructor; its "priority" entry is the only source
	 * of a non-zero priority.
	 */
	private transient Map<String, Object> dynInfo;
	
	/**
	 * Switches the handle-log note to the batch-transfer text, clears the logged opinion and picks
	 * a different error code for duplicate participants.
	 */
	private Boolean worksBatchTransfer = false;

    /**
     * Same as the six-argument form with isAuto added; origAutoCoorUserId stays null here.
     */
    public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoodinate, List<Long> userIds, ILocaleString coordinateMsg, Long ownerId, Boolean isPublic, Boolean isAuto) {
    	this(taskId, isTaskCoodinate, userIds, coordinateMsg, ownerId, isPublic);
    	this.isAuto = isAuto;
    }
    
    /**
     * Full form for an automatic transfer, supplying the coordinator whose links are handed on.
     */
    public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoodinate, Long origAutoCoorUserId, List<Long> userIds, ILocaleString coordinateMsg, Long ownerId, Boolean isPublic, Boolean isAuto, Boolean worksBatchTransfer) {
        this(taskId, isTaskCoodinate, userIds, coordinateMsg, ownerId, isPublic);
        this.origAutoCoorUserId = origAutoCoorUserId;
        this.isAuto = isAuto;
        this.worksBatchTransfer = worksBatchTransfer;
    }

    /**
     * Base constructor; isAuto and worksBatchTransfer keep their false defaults and dynInfo stays
     * null, so priority ends up 0.
     */
    public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoodinate, List<Long> userIds, ILocaleString coordinateMsg, Long ownerId, Boolean isPublic) {
        this.taskId = taskId;
        this.userIds = userIds;
        this.coordinateMsg = coordinateMsg;
        this.ownerId = ownerId;
        this.isTaskCoodinate = isTaskCoodinate;
        this.isPublic = isPublic;
    }
    
    /**
     * The only constructor that supplies dynInfo, and so the only route to a non-zero priority.
     */
    public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoodinate, List<Long> userIds, ILocaleString coordinateMsg, Long ownerId, Boolean isPublic, Map<String,Object> dynInfo){
    	this(taskId, isTaskCoodinate, userIds, coordinateMsg, ownerId, isPublic);
    	this.dynInfo=dynInfo;
    }

    /**
     * worksBatchTransfer is the third argument here, unlike its place in the nine-argument
     * constructor.
     */
    public TaskCoordinateRequestCmd(Long taskId, Boolean isTaskCoodinate,Boolean worksBatchTransfer, List<Long> userIds, ILocaleString coordinateMsg, Long ownerId, Boolean isPublic) {
        this(taskId, isTaskCoodinate, userIds, coordinateMsg, ownerId, isPublic);
        this.worksBatchTransfer = worksBatchTransfer;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // An empty user list goes to the else branch at the end and throws before anything is
        // changed.
        if (!userIds.isEmpty()) {
            Long taskOwnerId = null;
            
            // Validation runs before any link is deleted, so an invalid or duplicate user aborts
            // the command before it changes anything.
            checkCoordinateUser();
            if (isTaskCoodinate) {
                // The giver of a transfer is ownerId, or origAutoCoorUserId for an automatic
                // transfer.
                Long userId = ownerId;
                if (isAuto) {
                    userId = origAutoCoorUserId;
                }
                List<IdentityLinkEntity> identityLinkEntities =
                    new GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(taskId, userId, "coordinate").execute(commandContext);
                if (identityLinkEntities != null && !identityLinkEntities.isEmpty()) {
                    IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
                    List<Long> deleteUserIds = new ArrayList<>(identityLinkEntities.size());
                    // Each removed link overwrites isPublic and taskOwnerId, so with several links
                    // the last one wins; the new coordinators inherit the giver's owner rather
                    // than becoming owned by the giver.
                    for (IdentityLinkEntity identityLinkEntitie : identityLinkEntities) {
                        isPublic = identityLinkEntitie.getIsPublic();
                        taskOwnerId = identityLinkEntitie.getOwnerId();
                        identityLinkEntityManager.delete(identityLinkEntitie.getId());
                        deleteUserIds.add(identityLinkEntitie.getUserId());
                    }
                    if (!deleteUserIds.isEmpty()) {
                        commandContext.getMessageService().deleteToDo(taskId, deleteUserIds);
                    }
                }

            } else {
                if (!isAuto) {
                    // In a plain request the requester owns the new coordination links.
                    taskOwnerId = ownerId;
                    IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
                    List<IdentityLinkEntity> identityLinkEntities =
                        identityLinkEntityManager.findIdentityLinksByTaskId(taskId);
                    if (identityLinkEntities != null && !identityLinkEntities.isEmpty()) {
                        List<Long> deleteUserIds = new ArrayList<>();
                        for (IdentityLinkEntity identityLinkEntitie : identityLinkEntities) {
                            // Only "participant" links of other users are removed; the requester's
                            // own link and links of other types stay. Example: participants A
                            // (ownerId) and B leave A's link, while B's link and B's to-do are
                            // deleted.
                            if (!ownerId.equals(identityLinkEntitie.getUserId())
                                && "participant".equals(identityLinkEntitie.getType())) {
                                identityLinkEntityManager.delete(identityLinkEntitie.getId());
                                deleteUserIds.add(identityLinkEntitie.getUserId());
                            }
                        }
                        if (!deleteUserIds.isEmpty()) {
                            commandContext.getMessageService().deleteToDo(taskId, deleteUserIds);
                        }
                    }
                    HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager =
                        commandContext.getHistoricIdentityLinkEntityManager();
                    List<HistoricIdentityLinkEntity> historicIdentityLinkEntitys =
                        historicIdentityLinkEntityManager.findHistoricIdentityLinksByTaskId(taskId);
                    if (historicIdentityLinkEntitys != null && !historicIdentityLinkEntitys.isEmpty()) {
                        for (HistoricIdentityLinkEntity historicIdentityLinkEntity : historicIdentityLinkEntitys) {
                            // Only open history rows (no end time) of other participants are
                            // deleted; finished history is kept.
                            if (!ownerId.equals(historicIdentityLinkEntity.getUserId())
                                && "participant".equals(historicIdentityLinkEntity.getType())
                                && historicIdentityLinkEntity.getEndTime() == null) {
                                historicIdentityLinkEntityManager.delete(historicIdentityLinkEntity.getId());
                            }
                        }
                    }

                    TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
                    List<Long> taskIdList = new ArrayList<>(1);
                    taskIdList.add(taskId);
                    List<TaskEntity> taskEntityList = taskEntityManager.findByTaskIds(taskIdList);
                    if (taskEntityList != null && !taskEntityList.isEmpty()) {
                        TaskEntity taskEntity = taskEntityList.get(0);
                        // Resets the task's participant name to the requester alone, swapped for
                        // the formatted display info when the display setting is on.
                        taskEntity.setParticipantName(WfUtils.findUserName(ownerId));
                        if(WfConfigurationUtil.isDisplaySetting()){
                            taskEntity.setParticipantName(ParticipantHelper.getParticipantDisplayInfo(taskEntityList.get(0), ownerId));
                        }
                        taskEntityManager.update(taskEntity);
                    }
                } else if (isAuto) {
                    // An automatic plain request only sets the owner; it removes no links and
                    // leaves the participant name untouched.
                    taskOwnerId = ownerId;
                }
            }
            // 根据动态信息中的任务级别计算优先级
            Integer priority = 0;
            // Priority stays 0 unless dynInfo has entries, in which case TaskHelper maps its
            // "priority" level for this task to a number.
            if(WfUtils.isNotEmptyForMap(dynInfo)){
            	Object level = dynInfo.get("priority");
            	priority = TaskHelper.getPriorityValueByTaskLevel(level,taskId);
            }
            for (Long userId : userIds) {
                // The log entity is built first because the subject is computed from its assignee
                // fields, and both are passed to the save step.
                TaskHandleLogEntity entity = getTaskHandleLogEntity(commandContext, userId, taskOwnerId);
                ILocaleString coordinateSubject = calcCoordinateSubject(entity);
                saveTaskCoordinateInfo(commandContext, entity, taskOwnerId, priority, coordinateSubject);
            }

            // To-dos are created once for all users, after every coordinate link exists.
            commandContext.getMessageService().createCoordinateToDo(taskId, userIds);
            sendTextMessage(commandContext, taskId, userIds, ownerId);

            // 协办，删除本人待办
            if (isTaskCoodinate) {
                List<Long> ownerIds = new ArrayList<Long>(1);
                // The giver's to-do is removed: the request's current user, or origAutoCoorUserId
                // when automatic.
                Long userId = Long.valueOf(RequestContext.get().getUserId());
                if (isAuto) {
                    userId = origAutoCoorUserId;
                }
                ownerIds.add(userId);
                commandContext.getMessageService().deleteToDo(taskId, ownerIds, false);

                HistoricIdentityLinkEntityManager manager = commandContext.getHistoricIdentityLinkEntityManager();
                List<HistoricIdentityLinkEntity> entities =
                    manager.findHistoricIdentityLinksByTaskUserGroupAndType(taskId, userId, "coordinate");
                // Closes the giver's historic coordinate links. Example: created at 10:00:00 and
                // currentDate 10:05:00 gives a duration of 300000 ms.
                for (HistoricIdentityLinkEntity entity : entities) {
                    entity.setEndTime(currentDate);
                    entity.setDurationInMillis(currentDate.getTime() - entity.getCreateDate().getTime());
                    entity.setPriority(priority);
                    manager.update(entity);
                }
            }
            
            if(WfUtils.isNotEmpty(taskId)) {
            	TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            	if (task != null) {
            		Map<String, Object> param = new HashMap<>();
            		param.put("opinion", coordinateMsg);
            		param.put("targetUserId", userIds);
            		param.put("ownerId", ownerId);
            		// Listeners get the opinion, the target user list and ownerId under the event
            		// name "afterCoordReq".
            		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeAfterTaskListeners(task,"afterCoordReq", param);
            	}
            }
            //若不是协办转交和自动协办 从任务委托设置中恢复委托的待办
            if (!isTaskCoodinate && !isAuto){
            	new ResumeDelegateTasksCmd(taskId).execute(commandContext);
            }
            // Runs last so the historic task's present assignee reflects the links changed above.
            updateHiTaskPresentAssignee();
            return getReturnMsg();
        } else {
            throw new WFTaskException(WFErrorCode.participantExistForCoordinateError());
        }

    }

    /**
     * Puts the coordinator's id, name, message and the scene "coordinate" into transient task
     * variables so the node's subject template can read them; returns an empty LocaleString when
     * the task is not found.
     */
    private ILocaleString calcCoordinateSubject(TaskHandleLogEntity entity) {
        ILocaleString coordinateSubject = new LocaleString();
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
        if (task != null) {
            task.setTransientVariable("taskcoordinateuserid", entity.getAssigneeid());
            // The formatted display name is preferred, with the plain user name as the fallback
            // when no format exists.
            if(WfUtils.isEmpty(entity.getAssigneeFormat())){
                task.setTransientVariable("taskcoordinateusername", entity.getAssignee());
            }else{
                task.setTransientVariable("taskcoordinateusername", entity.getAssigneeFormat());
            }
            task.setTransientVariable("taskcoordinatemsg", coordinateMsg);
            task.setTransientVariable("taskscene", "coordinate");
            coordinateSubject = TaskBehaviorUtil
                    .getTaskSubject(
                            (UserTask) ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(),
                                    task.getTaskDefinitionKey()),
                            task, task.getBusinessKey(), task.getEntityNumber());
        }
        return coordinateSubject;
    }

    /**
     * Refreshes the historic task's present assignee from the running task's execution, passing
     * null as the second argument.
     */
    private void updateHiTaskPresentAssignee() {
        if(WfUtils.isNotEmpty(taskId)) {
            TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
            BPMNUtil.updateHitaskInstPresentAssignee(task.getExecution(), null);
        }
    }

    private void sendTextMessage(CommandContext commandContext, Long taskId, List<Long> userIds, Long ownerId) {
        // 先判断配置，是否发消息
        if (!WfConfigurationUtil.needCoordinateReqMsg()) {
            return;
        }
        if (!userIds.isEmpty()) {
            // The inviter shown in the message is the request's current user, not ownerId.
            String currentUserId = RequestContext.get().getUserId();
            ILocaleString currentUserName = WfUtils.findUserName(Long.valueOf(currentUserId));
            if (ownerId == WfConstanst.ADMIN) {
                currentUserName = WFMultiLangConstants.getSystem();
            }
            HistoricTaskInstanceEntity taskObject =
                commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
            // A missing historic task throws a task-not-exist error, aborting the command at this
            // point.
            if (taskObject == null) {
                throw new WFTaskException(WFErrorCode.taskNotExist());
            }
            ILocaleString billName = taskObject.getEntityName();
            ILocaleString localeValue = WfUtils.getPromptWordLocaleString(
                "协办：%s", "TaskCoordinateRequestCmd_6", "bos-wf-engine");
            // Each language's title formats that language's template with the bill name in the
            // same language, then the three results are merged into one multi-language value.
            String zhCNMsg = String.format(localeValue.getLocaleValue_zh_CN(),
                billName.getLocaleValue_zh_CN());
            String zhTWMsg = String.format(localeValue.getLocaleValue_zh_TW(),
                billName.getLocaleValue_zh_TW());
            String enUSMsg = String.format(localeValue.getLocaleValue_en(),
                billName.getLocaleValue_en());
            ILocaleString title = WfUtils.getMultiLangValue(zhCNMsg, zhTWMsg, enUSMsg);

            ILocaleString contentValue = WfUtils.getPromptWordLocaleString(
                "邀请人：%s<br>意见：%s", "TaskCoordinateRequestCmd_8", "bos-wf-engine");
            // The content template takes two values in order, the inviter name and then the
            // opinion, each taken in the matching language.
            String zhValue = String.format(contentValue.getLocaleValue_zh_CN(),
                WfUtils.getEmptyStringValue(currentUserName, Lang.zh_CN.toString()),
                WfUtils.getEmptyStringValue(coordinateMsg, Lang.zh_CN.toString()));
            String twValue = String.format(contentValue.getLocaleValue_zh_TW(),
                WfUtils.getEmptyStringValue(currentUserName, Lang.zh_TW.toString()),
                WfUtils.getEmptyStringValue(coordinateMsg, Lang.zh_TW.toString()));
            String enValue = String.format(contentValue.getLocaleValue_en(),
                WfUtils.getEmptyStringValue(currentUserName, Lang.en_US.toString()),
                WfUtils.getEmptyStringValue(coordinateMsg, Lang.en_US.toString()));
            ILocaleString content = WfUtils.getMultiLangValue(zhValue, twValue, enValue);
            
            // The message goes to all chosen users with the "message" notify type and the
            // COORDINATE template scene; PC and mobile links share one URL.
            MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
            MessageInfo info = new MessageInfo();
            info.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("message"));
            info.setMessageTitle(title);
            info.setMessageContent(content);
            info.setUserIds(userIds);
            
            String contentUrl = getContentUrl(commandContext, taskId);
            info.setContentUrl(contentUrl);
            info.setMobContentUrl(contentUrl);

            info.setTplScene(MessageTypeEnum.COORDINATE.getNumber());
           commandContext.getMessageService().sendMessage(ctx, info);
        }
    }

    /**
     * Builds the link from the task's PC and mobile processing pages, their captions as JSON, the
     * activity instance id of the task and the business key, with the flag argument false.
     */
    private String getContentUrl(CommandContext commandContext, Long taskId) {
        // 构造内容Url
        TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
        String formId = task.getProcessingPage(); // 任务的节点表单
        String mobileFormId = task.getProcessingMobilePage();
        String pCaption = SerializationUtils.toJsonString(MessageServiceUtil.getPCCaptionLocale(task));
        String mCaption = SerializationUtils.toJsonString(MessageServiceUtil.getMBCaptionLocale(task));
        Long activityId = commandContext.getHistoricActivityInstanceEntityManager().findActivityIdByTask(taskId);
        String contentUrl = MessageServiceUtil.buildWebPageUrl(formId, mobileFormId, activityId, task.getBusinessKey(),
            Boolean.FALSE, pCaption, mCaption);
        return contentUrl;

    }

    /**
     * Example: a transfer yields the localized "已%s " filled with the configured transfer name,
     * followed by the users' names and the configured coordinate name; a request uses the "已请求"
     * prefix instead.
     */
    private String getReturnMsg() {
        StringBuilder returnMsg = new StringBuilder();
        if (isTaskCoodinate) {
            returnMsg.append(
                String.format(ResManager.loadKDString("已%s ", "TaskCoordinateRequestCmd_1", "bos-wf-engine", new Object[0]),
                    WfConfigurationUtil.getTransferName()));
        } else {
            returnMsg.append(ResManager.loadKDString("已请求  ", "TaskCoordinateRequestCmd_2", "bos-wf-engine", new Object[0]));
        }
        returnMsg.append(WfUtils.getUsersName(userIds)).append(WfConfigurationUtil.getCoordinateName());

        return returnMsg.toString();
    }

    /**
     * Builds the log entity but does not store it; saveTaskCoordinateInfo inserts it.
     */
    private TaskHandleLogEntity getTaskHandleLogEntity(CommandContext commandContext, Long assigneeId,
        Long taskOwnerId) {
        TaskHandleLogEntity taskHandleLogEntity = new TaskHandleLogEntityImpl();
        taskHandleLogEntity.setAssigneeid(assigneeId);
        taskHandleLogEntity.setAssignee(WfUtils.findUserName(assigneeId));
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        ILocaleString assigneeFormat = ParticipantHelper.getParticipantDisplayInfo(taskEntity, assigneeId);
        taskHandleLogEntity.setAssigneeFormat(assigneeFormat);
        taskHandleLogEntity.setOpinion(coordinateMsg);
        // A transfer logs the current request user as owner with type "transfer" and scene
        // "coordinateTask"; a request logs taskOwnerId as owner with type "coordinate".
        if (isTaskCoodinate) {
            taskHandleLogEntity.setScenes("coordinateTask");
            taskHandleLogEntity.setOwnerId(Long.valueOf(RequestContext.get().getUserId()));
            taskHandleLogEntity.setType("transfer");
            if(worksBatchTransfer){
                taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("移交协办任务",
                        "TaskCoordinateRequestCmd_11", "bos-wf-engine"));
                // A batch works transfer clears the opinion that was set a few lines above.
                taskHandleLogEntity.setOpinion(null);
            }else {
                taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("协办转交",
                        "TaskCoordinateRequestCmd_10", "bos-wf-engine"));
            }
        } else {
            taskHandleLogEntity.setOwnerId(taskOwnerId);
            taskHandleLogEntity.setType("coordinate");
            taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("协办请求",
                    "TaskCoordinateRequestCmd_9", "bos-wf-engine"));

        }

        // set ownerFormat
        ILocaleString ownerFormat = ParticipantHelper.getParticipantDisplayInfo(taskEntity, taskHandleLogEntity.getOwnerId());
        taskHandleLogEntity.setOwnerFormat(ownerFormat);

        taskHandleLogEntity.setTaskId(taskId);
        taskHandleLogEntity.setSubscribe(false);
        HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        // Process, bill and activity fields are copied only when the historic task exists;
        // otherwise they stay unset.
        if (null != task) {
            taskHandleLogEntity.setProcessDefinitionId(task.getProcessDefinitionId());
            taskHandleLogEntity.setProcessInstanceId(task.getProcessInstanceId());
            taskHandleLogEntity.setBusinessKey(task.getBusinessKey());
            taskHandleLogEntity.setBillNo(task.getBillNo());
            taskHandleLogEntity.setActivityId(task.getTaskDefinitionKey());
            taskHandleLogEntity.setActivityName(task.getName());
        }
        return taskHandleLogEntity;
    }

    private void saveTaskCoordinateInfo(CommandContext commandContext, TaskHandleLogEntity taskHandleLogEntity,
        Long taskOwnerId, Integer priority, ILocaleString currentSubject) {
        Long userId = taskHandleLogEntity.getAssigneeid();

        TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();
        // The handle log is inserted before the operation log, which is recorded from it.
        taskHandleLogEntityManager.insert(taskHandleLogEntity);
        WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, taskHandleLogEntity, null, null);

        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        // First looks for the participant link stored with user id 0; if none is found, falls back
        // to participant links whose parent task is this task.
        List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.findIdentityLinkByTaskUserAndType(
            taskId, 0L, "participant");
        if (identityLinkEntitys == null || identityLinkEntitys.isEmpty()) {
            QFilter q1 = new QFilter(PARENTTASKID, "=", taskId);
            QFilter q2 = new QFilter("type", "=", "participant");
            identityLinkEntitys = identityLinkEntityManager.findByQueryFilters(new QFilter[] {q1, q2});
        }
        // Assumes at least one link was found; the first one supplies the parent task and process
        // ids for the new link.
        IdentityLinkEntity identityLinkEntityOwner = identityLinkEntitys.get(0);

        IdentityLinkEntity identityLinkEntity = new IdentityLinkEntityImpl();
        // The new link is owned by taskOwnerId: the requester in a plain request, the inherited
        // owner in a transfer.
        identityLinkEntity.setOwnerId(taskOwnerId);
        identityLinkEntity.setTransferOpinion(coordinateMsg);
        identityLinkEntity.setUserId(userId);
        identityLinkEntity.setUserName(WfUtils.findUserName(userId));
        ILocaleString userNameFormatter = ParticipantHelper.getParticipantDisplayInfo(commandContext.getTaskEntityManager().findById(taskId), userId);
        identityLinkEntity.setUserNameFormatter(userNameFormatter);


        identityLinkEntity.setType("coordinate");
        identityLinkEntity.setTaskId(taskId);
        identityLinkEntity.setParenttaskid(identityLinkEntityOwner.getParenttaskid());
        identityLinkEntity.setProcessDefId(identityLinkEntityOwner.getProcessDefId());
        identityLinkEntity.setProcessInstanceId(identityLinkEntityOwner.getProcessInstanceId());
        // In the transfer path isPublic has already been overwritten with the value from the link
        // being handed on.
        identityLinkEntity.setIsPublic(isPublic);
        identityLinkEntity.setPriority(priority);
        // The subject is set only when one was computed; an empty subject leaves the field unset.
        if(WfUtils.isNotEmpty(currentSubject)){
        	identityLinkEntity.setCurrentSubject(currentSubject);
        }

        identityLinkEntityManager.insert(identityLinkEntity);
        // the coordinator's link is kept in the history too (same id), where the subject below and
        // the withdraw and coordinate-transfer checks look for it
        HistoricIdentityLinkEntity hiLink = commandContext.getHistoricIdentityLinkEntityManager().create();
        hiLink.setId(identityLinkEntity.getId());
        hiLink.setTaskId(taskId);
        hiLink.setUserId(userId);
        hiLink.setType("coordinate");
        hiLink.setOwnerId(taskOwnerId);
        hiLink.setParenttaskid(identityLinkEntity.getParenttaskid());
        hiLink.setProcessDefId(identityLinkEntity.getProcessDefId());
        hiLink.setProcessInstanceId(identityLinkEntity.getProcessInstanceId());
        hiLink.setUserName(identityLinkEntity.getUserName());
        commandContext.getHistoricIdentityLinkEntityManager().insert(hiLink);
        
        if(WfUtils.isNotEmpty(currentSubject)){
	        HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager = commandContext.getHistoricIdentityLinkEntityManager();
	        // Copies the subject onto the first historic link the manager returns for this task
	        // and user.
	        List<HistoricIdentityLinkEntity> entities = historicIdentityLinkEntityManager.findHistoricIdentityLinksByTaskIdUserId(taskId, userId);
	        if((entities!=null)&&(!entities.isEmpty())){
	        	entities.get(0).setCurrenSubject(currentSubject);
	        	historicIdentityLinkEntityManager.update(entities.get(0));
	        }
        }
        
		//协办 插入规则任务关系
        commandContext.getRuleTaskRelationEntityManager().deleteEntitiesByTaskIdAndUserId(taskId, String.valueOf(userId));
		TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext,taskId,userId,"coordinate");
        // Priority is non-zero only when dynInfo had entries, so dynInfo is set here; the level
        // string adds a second relation.
        if(WfUtils.isNotEmptyString(priority) && 0 != priority){
        	Object level = dynInfo.get("priority");
        	if(WfUtils.isNotEmptyString(level)){
        		TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, level.toString());
        	}
        }
    }

    /**
     * Loads the task's participants lazily, once, on the first user, and stops at the first bad
     * user with no changes made.
     */
    private void checkCoordinateUser() {
        if (CollectionUtil.isEmpty(userIds)) {
            participantIsNullForCoordinateError();
        }
        Map<Long, String> participants = null;
        for (Long userId : userIds) {
            if (WfUtils.isEmpty(userId)) {
                participantIsNullForCoordinateError();
            }
            if (participants == null) {
                participants = CoordinateRecordUtil.getParticipantsByTaskId(taskId);
            }
            if (participants.containsKey(userId)) {
                // The batch works transfer reports a duplicate participant with its own error
                // code.
                if(worksBatchTransfer){
                    throw new WFTaskException(WFErrorCode.participantExistForWorksTransferError());
                }
                throw new WFTaskException(WFErrorCode.participantExistForCoordinateError());
            }
        }
    }

    /**
     * Always throws; it is called where the user list is empty or holds a null id.
     */
    private void participantIsNullForCoordinateError() {
        throw new WFTaskException(WFErrorCode.participantIsNullForCoordinateError());
    }
}
