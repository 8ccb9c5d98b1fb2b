/*
 * Reassigns the participants of one or more workflow tasks for the current user and returns a
 * localized count of successes and failures. execute resolves each comma-separated task id and
 * calls transferTask. transferTask checks the new participant list against the task's current
 * participant links, then takes one of three paths: an automatic coordinate transfer, a manual
 * coordinate transfer, or a full handler reassignment. The handler path rewrites transfer handle
 * logs and identity links, reconciles to-dos, records history, resumes delegated tasks and defers
 * task listeners until the command context closes. All tasks in one run share the user id captured
 * at construction and a user name cache.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;

/**
 * 重新设置参与人
 */
public class AdminTransferTaskCmd implements Command<Map<String, String>>, Serializable {

    private static final long serialVersionUID = -4544432358434166458L;

    /**
     * Comma-separated task ids; execute parses each one with Long.valueOf.
     */
    private String taskIds;

    /**
     * Optional user id as text. When set, it selects the coordinate-record paths, feeds the batch
     * handover log and is used first for the task member variable update.
     */
    private String originUserId;

    /**
     * Comma-separated ids of the new participants. The whole text is also passed to coordinate
     * cleanup, link deletion and the handover log.
     */
    private String transferIds;

    /**
     * Opinion copied to each new handle log and participant link when it is not null; it is
     * transient, so it is left out of the serialized form.
     */
    private transient ILocaleString suggestion;

    /**
     * When non-null, copied to the subscribe flag of each new handle log.
     */
    private Boolean subscribe;
    /**
     * True for a batch handover of pending tasks. It changes the result title and the handle log
     * note, clears the log opinion and, together with originUserId, writes a handover log row per
     * task.
     */
    private Boolean worksBatchTransfer = Boolean.FALSE;

    /**
     * Cache of user names by id, filled by queryUserName so a resolved name is fetched once per
     * command.
     */
    private transient Map<Long, ILocaleString> userInfo = new HashMap<>();

    /**
     * Read from the request context when the command is constructed, not when it runs. It becomes
     * the owner of new handle logs and selects which old transfer logs are deleted.
     */
    private Long currentUserId = Long.valueOf(RequestContext.get().getUserId());

    /**
     * When true, the handle log note marks the transfer as automatic; this takes precedence over
     * the batch handover note.
     */
    private Boolean isAutoTransfer = Boolean.FALSE; //是否任务创建后自动转交

    /**
     * Basic form: originUserId stays unset and worksBatchTransfer stays false.
     */
    public AdminTransferTaskCmd(String taskIds, String transferIds, ILocaleString suggestion, Boolean subscribe) {
        this.taskIds = taskIds;
        this.transferIds = transferIds;
        this.suggestion = suggestion;
        this.subscribe = subscribe;
    }

    /**
     * Same as the basic form, but also marks the transfer as automatic for the handle log note.
     */
    public AdminTransferTaskCmd(String taskIds, String transferIds, ILocaleString suggestion, Boolean subscribe,
                                Boolean isAutoTransfer) {
        this(taskIds, transferIds, suggestion, subscribe);
        this.isAutoTransfer = isAutoTransfer;
    }

    /**
     * Batch handover form. originUserId names the user whose tasks are handed over and enables the
     * coordinate-record paths.
     */
    public AdminTransferTaskCmd(String taskIds, String originUserId, String transferIds, ILocaleString suggestion, Boolean subscribe,
                                Boolean worksBatchTransfer) {
        this(taskIds, transferIds, suggestion, subscribe);
        this.originUserId = originUserId;
        this.worksBatchTransfer = worksBatchTransfer;
    }

    /**
     * Example: for taskIds "1,2,3", where task 2 is missing and task 3 fails validation, success
     * is 1 and fail is 2. A missing task leaves result empty, so it counts as a failure with a
     * blank reason line. The returned map always holds "title" and "details"; details is empty
     * when nothing failed.
     */
    @Override
    public Map<String, String> execute(CommandContext commandContext) {

        StringBuilder resultsb = new StringBuilder();
        Map<String, String> results = new HashMap<>();
        String[] taskIdsArray = this.taskIds.split(",");

        int success = 0;
        int fail = 0;

        if (taskIdsArray.length > 0) {
            for (String taskIdStr : taskIdsArray) {
                String result = "";
                Long taskId = Long.valueOf(taskIdStr);
                TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
                if (task != null) {
                    try {
                        // Exceptions from the transfer are caught per task, so one bad task does
                        // not stop the rest; the exception message becomes that task's failure
                        // reason.
                        result = transferTask(commandContext, task);
                    } catch (Exception e) {
                        result = e.getMessage();
                    }
                    if ("OK".equals(result)) {
                        // Composite task handling runs only after this task was transferred
                        // successfully.
                        TaskHelper.dealWithCompositeTask(taskId);
                    }
                }
                if ("OK".equalsIgnoreCase(result)) {
                    success++;
                } else {
                    fail++;
                    resultsb.append(result).append("\r\n");
                }
            }
        }
        // The total in the title counts every id in the input, including ids that matched no task.
        String title = String.format(ResManager.loadKDString("%s%s条任务，成功%s条，失败%s条", "AdminTransferTaskCmd_1",
                "bos-wf-engine"), WfConfigurationUtil.getTransferName(), taskIdsArray.length, success, fail);
        // A batch handover replaces the generic title with handover wording but keeps the same
        // three counts.
        if (this.worksBatchTransfer != null && this.worksBatchTransfer) {
            title = String.format(ResManager.loadKDString("移交%s条待处理任务，成功%s条，失败%s条。", "AdminTransferTaskCmd_23",
                    "bos-wf-engine"), taskIdsArray.length, success, fail);
        }
        StringBuilder details = new StringBuilder();
        if (resultsb.length() > 0) {
            details.append(ResManager.loadKDString("失败原因:", "AdminTransferTaskCmd_2", "bos-wf-engine"))
                    .append(resultsb);
        }

        results.put("title", title);
        results.put("details", details.toString());

        return results;
    }

    /**
     * Returns "OK" on success or a localized reason otherwise. Validation runs before any change,
     * so a rejected task is left untouched.
     */
    private String transferTask(CommandContext commandContext, TaskEntity task) {
        Long taskId = task.getId();
        List<Long> originUsers = getParticipantIdsByTaskId(commandContext, taskId);
        //检查新的审批人是否合法
        List<Long> currentParticipantIds = getCurrentParticipantIds();
        // A non-empty message ends the transfer here and is reported as the failure reason.
        String validationInfo = getValidationInfo(currentParticipantIds, originUsers, task);
        if (!WfUtils.isEmpty(validationInfo)) {
            return validationInfo;
        }
        // The automatic coordinate record is checked before the manual one, so when both checks
        // match, the automatic path is taken.
        if (!WfUtils.isEmpty(originUserId) && CoordinateRecordUtil.isAutoCoordinateRecord(taskId, Long.valueOf(originUserId))) {
            //系统的自动协作转交
            transferCoordinateTask(commandContext,taskId,currentParticipantIds,Boolean.TRUE);
        }else if(!WfUtils.isEmpty(originUserId)&&CoordinateRecordUtil.isCoordinateRecord(taskId, Long.valueOf(originUserId))){
            //协作人转交
            transferCoordinateTask(commandContext,taskId,currentParticipantIds,Boolean.FALSE);
        }else{
            // Without a coordinate record for originUserId, the task's handlers themselves are
            // replaced.
            transferToHandleTask(commandContext, task, taskId, originUsers, currentParticipantIds);
        }
        // Writes one handover log row per task, only for batch handovers that name the original
        // user; the row stores the whole transferIds text.
        if(worksBatchTransfer != null && Boolean.TRUE.equals(worksBatchTransfer) && !WfUtils.isEmpty(originUserId)) {
            //待办批量移交日志记录
            commandContext.getWorksTransferLogEntityManager().insertWorksTransferLog(
                    Long.valueOf(originUserId), transferIds,
                    taskId, 0L, 0L, "", "task");
        }
        return "OK";
    }

    /**
     * Hands originUserId's coordinate request over to the new participants by running a new
     * coordinate request command. The automatic case selects coordinate links whose ownerid is 1;
     * the manual case selects links with any other owner. If no link matches, nothing is done and
     * the caller still reports success.
     */
    private void transferCoordinateTask(CommandContext commandContext,Long taskId,List<Long> currentParticipantIds,Boolean isAuto) {
        QFilter filter1 = new QFilter("taskid", "=", taskId);
        QFilter filter2 = new QFilter("type", "=", "coordinate");
        QFilter filter3 = new QFilter("userid", "=", Long.valueOf(originUserId));
        QFilter filter4 = new QFilter("ownerid", "!=", 1L);
        if(isAuto){
            filter4 = new QFilter("ownerid", "=", 1L);
        }
        QFilter[] filters = new QFilter[]{filter1, filter2, filter3, filter4};
        List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager().findByQueryFilters(filters);
        if (identityLinks != null && !identityLinks.isEmpty()) {
            // Only the first matching link supplies the opinion and the public flag.
            ILocaleString coordinateMsg = identityLinks.get(0).getTransferOpinion();
            Boolean isPublic = identityLinks.get(0).getIsPublic();
            // Each language's stored opinion is used as a format template, and its placeholder is
            // filled with the coordinate name for that language. The map is updated in place
            // before being passed on.
            for (Map.Entry<String, String> entry : coordinateMsg.entrySet()) {
                String lang = entry.getKey();
                coordinateMsg.setItem(lang, String.format(entry.getValue(), WfConfigurationUtil.getCoordinateNameByLanguage(lang)));
            }
            // The automatic request is raised with the admin constant as owner; the manual one
            // uses originUserId as owner.
            if (isAuto) {
                final Long ownerId = WfConstanst.ADMIN;
                new TaskCoordinateRequestCmd(taskId, Boolean.TRUE, Long.valueOf(originUserId), currentParticipantIds, coordinateMsg, ownerId, isPublic, isAuto,Boolean.TRUE).execute(commandContext);
            } else {
                new TaskCoordinateRequestCmd(taskId, Boolean.TRUE, Boolean.TRUE, currentParticipantIds, coordinateMsg, Long.valueOf(originUserId), isPublic).execute(commandContext);
            }
        }
    }

    /**
     * Order matters: old coordinate work and old links are removed before new ones are inserted.
     * To-dos are reconciled against originUsers, which was read before any change.
     */
    private void transferToHandleTask(CommandContext commandContext, TaskEntity task, Long taskId, List<Long> originUsers, List<Long> currentParticipantIds) {
        //管理员转交时处理协作未完成人
        new TaskTransferDealWithCoordinateCmd(taskId, this.transferIds, Boolean.valueOf(true)).execute(commandContext);

        // Only transfer logs owned by the current user are cleared, so repeated reassignments by
        // the same user do not pile up earlier transfer records.
        deleteOldTaskHandleLog(commandContext, taskId);
        // The first removed link, if any, serves as the template for the task, parent task and
        // process definition ids of the new links.
        IdentityLinkEntity identityLinkEntity = deleteOldIdentityLink(commandContext, task, this.transferIds);

        TaskHandleLogEntity entity = null;
        // Each new participant gets its own handle log, participant link and transfer event, in
        // the order given in transferIds.
        for (Long transferId : currentParticipantIds) {
            entity = insertNewTaskHandleLog(task, transferId, commandContext);
            insertNewIdentityLink(task, identityLinkEntity, transferId, commandContext);
            dispatchTransferEvent(entity);
        }
        dealWithToDoInfo(taskId, originUsers, currentParticipantIds, commandContext);
        commandContext.getHistoryManager().recordTaskParticipant(taskId, 0L, currentParticipantIds);
        // 恢复委托任务
        new ResumeDelegateTasksCmd(taskId).execute(commandContext);
        // 更新云之家任务人员变量
        commandContext.getTaskEntityManager().updateYzjTaskMemberInfoVariables(commandContext, task, originUserId != null ? originUserId : originUsers.get(0), this.transferIds);
        // 处理转交后的相同用户
        new TaskTransferDealWithSameUserCmd(taskId, currentParticipantIds).execute(commandContext);

        // Listeners run only for workflow-sourced tasks, meaning source is null or "wf".
        String taskSource = task.getSource();
        if (taskSource == null || "wf".equalsIgnoreCase(taskSource)) {
            final kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId());
            final String activitiId = task.getTaskDefinitionKey();
            // The approverModify listeners are registered to run when the command context closes
            // instead of being called here, so they run after this command's other steps.
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("withdraw-transfer") {
                @Override
                public void closed(CommandContext commandContext) {
                    commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners((UserTask) process.getFlowElement(activitiId), task, "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
                }
            });
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins; returns null when the transfer may
     * proceed. Example for the unchanged check: old [5, 7] and new [7, 5] match in size and
     * membership, so the task is rejected unless originUserId holds a coordinate record on it. New
     * [5, 5] also passes the size and containsAll test and is treated as unchanged.
     */
    private String getValidationInfo(List<Long> currentParticipantIds, List<Long> originUsers, TaskEntity task) {
        if (null == originUsers) {
            return String.format(ResManager.loadKDString("任务[%s]不存在。", "AdminTransferTaskCmd_4",
                    "bos-wf-engine"), task.getBillNo());
        }

        if (originUsers.isEmpty()) {
            return String.format(ResManager.loadKDString("任务[%s]没有参与人。", "AdminTransferTaskCmd_5",
                    "bos-wf-engine"), task.getBillNo());
        }

        for (Long currentParticipantId : currentParticipantIds) {
            // Names come through the cache, so insertNewTaskHandleLog reuses them.
            if (WfUtils.isEmpty(queryUserName(currentParticipantId))) {
                return ResManager.loadKDString("您所选择的人员中存在人员的姓名为空，请重新选择。", "AdminTransferTaskCmd_3",
                        "bos-wf-engine");
            }
        }

        if (originUsers.size() == currentParticipantIds.size() && originUsers.containsAll(currentParticipantIds) && !isCoordinateRecord(task)) {
            return String.format(ResManager.loadKDString("任务[%s]参与人没有发生变化。", "AdminTransferTaskCmd_6",
                    "bos-wf-engine"), task.getBillNo());
        }

        // Tasks of this category accept only one new participant.
        if ("YunzhijiaTask".equals(task.getCategory()) && currentParticipantIds.size() > 1) {
            return String.format(ResManager.loadKDString("任务[%s]是会审节点，不允许设置多个参与人。", "AdminTransferTaskCmd_7",
                    "bos-wf-engine"), task.getBillNo());
        }

        // Tasks of this category are always rejected, whatever the new participants are.
        if ("SSCApprove".equals(task.getCategory())) {
            return String.format(ResManager.loadKDString("任务[%s]是共享审批节点，不允许重新设置参与人。", "AdminTransferTaskCmd_8",
                    "bos-wf-engine"), task.getBillNo());
        }

        return null;
    }

    /**
     * True when originUserId has an automatic or manual coordinate record on the task; this lets a
     * coordinate transfer pass the unchanged-participants check.
     */
    private boolean isCoordinateRecord(TaskEntity task) {
        Long taskId = task.getId();
        if(WfUtils.isEmpty(originUserId)){
            return false;
        }
        return CoordinateRecordUtil.isAutoCoordinateRecord(taskId, Long.valueOf(originUserId))
                || CoordinateRecordUtil.isCoordinateRecord(taskId, Long.valueOf(originUserId));
    }

    /**
     * Parses transferIds into user ids in input order and keeps duplicates. A non-numeric id
     * throws NumberFormatException, which execute turns into a failure reason.
     */
    private List<Long> getCurrentParticipantIds() {
        List<Long> currentParticipantIds = null;
        String[] transferIdsArray = this.transferIds.split(",");
        if (WfUtils.isNotEmptyForArrays(transferIdsArray)) {
            currentParticipantIds = new ArrayList<>(transferIdsArray.length);
            for (String transferId : transferIdsArray) {
                currentParticipantIds.add(Long.valueOf(transferId));
            }
        } else {
            currentParticipantIds = new ArrayList<>(1);
        }
        return currentParticipantIds;
    }

    private void deleteOldTaskHandleLog(CommandContext commandContext, Long taskId) {
        //删除原记录
        TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();

        //去除当前用户的转交日志记录
        final QFilter taskFilter = new QFilter("taskId", "=", taskId);
        // Matches on the user id captured at construction.
        final QFilter userFilter = new QFilter("ownerId", "=", this.currentUserId);
        final QFilter typeFilter = new QFilter("type", "=", "transfer");
        taskHandleLogEntityManager.deleteByFilters(new QFilter[]{taskFilter, userFilter, typeFilter});

    }

    /**
     * Builds the removal list: every link is removed except coordinate links whose owner is 1. A
     * link is also removed when its user id, as text, occurs in transferIds. Each removed link is
     * dropped from the task's in-memory list and deleted from runtime and history storage, and
     * that user's coordinate rule-task relations are deleted too. Returns the first removed link,
     * or null when none was removed.
     */
    private IdentityLinkEntity deleteOldIdentityLink(CommandContext commandContext, TaskEntity task, String transferIds) {
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        HistoricIdentityLinkEntityManager hiUserMgr = commandContext.getHistoricIdentityLinkEntityManager();
        RuleTaskRelationEntityManager ruleMgr = commandContext.getRuleTaskRelationEntityManager();

        List<IdentityLinkEntity> identityLinkEntitys = identityLinkEntityManager.findIdentityLinksByTaskId(task.getId(), identityLinkEntityManager.getSelectFields());

        List<IdentityLinkEntity> newIdentityLinkEntitys = new ArrayList<>();
        for (IdentityLinkEntity identityLinkEntity : identityLinkEntitys) {
            if (!"coordinate".equals(identityLinkEntity.getType()) || identityLinkEntity.getOwnerId() != 1L) {
                newIdentityLinkEntitys.add(identityLinkEntity);
            }

            // This is a text search in the comma-separated string, not a match on parsed ids.
            if (transferIds.contains(identityLinkEntity.getUserId().toString())) {
                newIdentityLinkEntitys.add(identityLinkEntity);
            }
        }
        //原参与人去掉
        task.getIdentityLinks().removeAll(newIdentityLinkEntitys);

        IdentityLinkEntity identityLinkEntity = null;

        for (IdentityLinkEntity identity : newIdentityLinkEntitys) {
            if (identityLinkEntity == null) {
                identityLinkEntity = identity;
            }
            identityLinkEntityManager.delete(identity);
            hiUserMgr.delete(identity.getId());

            ruleMgr.deleteEntitiesByTaskIdAndTypeAndUserId(task.getId(), "coordinate", identity.getUserId().toString());
        }
        return identityLinkEntity;
    }

    /**
     * Builds and inserts one transfer handle log for a new participant, marked as an admin forward
     * and owned by currentUserId.
     */
    private TaskHandleLogEntity insertNewTaskHandleLog(TaskEntity task, Long transferId, CommandContext commandContext) {
        TaskHandleLogEntityManager taskHandleLogEntityManager = commandContext.getTaskHandleLogEntityManager();

        TaskHandleLogEntity taskHandleLogEntity = new TaskHandleLogEntityImpl();

        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();

        taskHandleLogEntity.setAssigneeid(transferId);
        taskHandleLogEntity.setAssignee(queryUserName(transferId));
        taskHandleLogEntity.setOwnerId(this.currentUserId);
        taskHandleLogEntity.setCreateDate(date);
        taskHandleLogEntity.setModifyDate(date);
        taskHandleLogEntity.setType("transfer");
        taskHandleLogEntity.setTaskId(task.getId());
        // The opinion is set only when a suggestion was given.
        if (this.suggestion != null && this.suggestion.toString() != null) {
            taskHandleLogEntity.setOpinion(suggestion);
        }


        if (this.subscribe != null) {
            taskHandleLogEntity.setSubscribe(subscribe);
        }

        taskHandleLogEntity.setProcessDefinitionId(task.getProcessDefinitionId());
        taskHandleLogEntity.setProcessInstanceId(task.getProcessInstanceId());
        taskHandleLogEntity.setBusinessKey(task.getBusinessKey());
        taskHandleLogEntity.setBillNo(task.getBillNo());
        taskHandleLogEntity.setIsadminforward(true);

        taskHandleLogEntity.setActivityId(task.getTaskDefinitionKey());
        taskHandleLogEntity.setActivityName(task.getName());

        // The note is set after insert, and for batch handovers so is the cleared opinion; both
        // are on the returned object and the operation log record.
        taskHandleLogEntityManager.insert(taskHandleLogEntity);

        // Note precedence: automatic transfer first, then batch handover, then a plain participant
        // reset.
        if (isAutoTransfer) { //系统自动转交
            taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("系统自动转交", "AdminTransferTaskCmd_22",
                    "bos-wf-engine"));
        } else if (worksBatchTransfer != null && worksBatchTransfer) {//移交
            taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("移交审批任务", "AdminTransferTaskCmd_25",
                    "bos-wf-engine"));
                taskHandleLogEntity.setOpinion(null);
        } else {
            taskHandleLogEntity.setNote(WfUtils.getPromptWordLocaleString("重新设置参与人", "AdminTransferTaskCmd_21",
                    "bos-wf-engine"));
        }
        // 记录日志
        WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, taskHandleLogEntity, null, null);
        return taskHandleLogEntity;
    }


    /**
     * A null name is stored but reads back as a cache miss, so it is looked up again on the next
     * call.
     */
    private ILocaleString queryUserName(Long uid) {
        ILocaleString username = null;
        if ((username = this.userInfo.get(uid)) != null) {
            return username;
        }

        username = WfUtils.findUserName(uid);
        this.userInfo.put(uid, username);
        return username;
    }

    /**
     * Creates a participant link for one new user and adds it both to the store and to the task's
     * in-memory link list, so later steps in this command see the new participants. When no old
     * link was removed, the task id, parent task id and process definition id are not set here.
     */
    private void insertNewIdentityLink(TaskEntity task, IdentityLinkEntity identityLinkEntity, Long transferId, CommandContext commandContext) {
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        IdentityLinkEntity idety = new IdentityLinkEntityImpl();
        idety.setUserId(transferId);
        // The name is fetched directly here, not through the userInfo cache.
        idety.setUserName(WfUtils.findUserName(transferId));
        ILocaleString participantDisplayInfo = ParticipantHelper.getParticipantDisplayInfo(task, transferId);
        idety.setUserNameFormatter(participantDisplayInfo);
        if (this.suggestion != null && this.suggestion.toString() != null) {
            idety.setTransferOpinion(this.suggestion);

        }

        if (identityLinkEntity != null) {
            idety.setParenttaskid(identityLinkEntity.getParenttaskid());
            idety.setProcessDefId(identityLinkEntity.getProcessDefId());
            idety.setTaskId(identityLinkEntity.getTaskId());
        }

        idety.setType("participant");
        idety.setProcessInstanceId(task.getProcessInstanceId());
        // 存新参与人记录
        identityLinkEntityManager.insert(idety);
        // 把新参与人记录添加到任务中
        task.getIdentityLinks().add(idety);
    }

    /**
     * Fires a TASK_TRANSFER entity event carrying the handle log, only for TaskHandleLogEntityImpl
     * instances and only when the dispatcher is enabled.
     */
    private void dispatchTransferEvent(TaskHandleLogEntity entity) {
        if ((entity instanceof TaskHandleLogEntityImpl)) {
            TaskHandleLogEntity clone = cloneTaskHandleLog(entity);
            clone.setOwnerId(this.currentUserId);
            ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
            if (eventDispatcher.isEnabled()) {
                eventDispatcher.dispatchEvent(
                        ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_TRANSFER, entity));
            }
        }
    }

    /**
     * Copies a subset of fields; the note, the activity id and name, and the admin-forward flag
     * are not copied.
     */
    private TaskHandleLogEntity cloneTaskHandleLog(TaskHandleLogEntity entity) {
        TaskHandleLogEntity clone = new TaskHandleLogEntityImpl();
        clone.setOwnerId(entity.getOwnerId());
        clone.setAssigneeid(entity.getAssigneeid());
        clone.setOpinion(entity.getOpinion());
        clone.setTaskId(entity.getTaskId());
        clone.setType(entity.getType());
        clone.setStatus(entity.isStatus());
        clone.setScenes(entity.getScenes());
        clone.setCreateDate(entity.getCreateDate());
        clone.setModifyDate(entity.getModifyDate());
        clone.setSubscribe(entity.isSubscribe());
        clone.setAssignee(entity.getAssignee());
        clone.setProcessDefinitionId(entity.getProcessDefinitionId());
        clone.setProcessInstanceId(entity.getProcessInstanceId());
        clone.setBusinessKey(entity.getBusinessKey());
        clone.setBillNo(entity.getBillNo());
        return clone;
    }


    /**
     * Takes the set difference of the two participant lists in both directions. With old [5, 7]
     * and new [7, 9], user 5's to-do is deleted, user 9 gets a transfer to-do, and user 7's to-do
     * is left as it is.
     */
    private void dealWithToDoInfo(Long taskId, List<Long> originUsers, List<Long> transferIds, CommandContext commandContext) {
        List<Long> originUsersToDelete = new ArrayList<>();
        for (Long originUser : originUsers) {
            if (!transferIds.contains(originUser)) {
                originUsersToDelete.add(originUser);
            }
        }
        if (!originUsersToDelete.isEmpty()) {
            //删除原参与人的待办
            commandContext.getMessageService().deleteToDo(taskId, originUsersToDelete);
        }
        List<Long> transferIdsToCreate = new ArrayList<>();
        for (Long transferId : transferIds) {
            if (!originUsers.contains(transferId)) {
                transferIdsToCreate.add(transferId);
            }
        }
        if (!transferIdsToCreate.isEmpty()) {
            //创建现有参与人的待办
            commandContext.getMessageService().createTransferToDo(taskId, transferIdsToCreate);
        }
    }

    /**
     * Returns the user ids of the task's "participant" links, or null rather than an empty list
     * when there are none. getValidationInfo therefore reports a task without participant links
     * with its not-found message.
     */
    private List<Long> getParticipantIdsByTaskId(CommandContext commandContext, Long taskId) {
        List<Long> ids = null;
        List<IdentityLinkEntity> participants = commandContext.getIdentityLinkEntityManager().findIdentityLinkByTaskIdAndType(taskId, "participant");
        if (participants != null && !participants.isEmpty()) {
            ids = new ArrayList<>(participants.size());
            for (IdentityLinkEntity participant : participants) {
                ids.add(participant.getUserId());
            }
        }
        return ids;
    }
}
