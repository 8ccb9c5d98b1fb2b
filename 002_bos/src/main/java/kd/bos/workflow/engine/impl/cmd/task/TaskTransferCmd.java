/*
 * Checks a transfer request, then rewrites the task's participants inside the caller's command
 * context. execute reads the task and both users' links before any write. The work runs in this
 * order: helper commands for coordinators, removal of the owner's links, the new link built from
 * the first removed one, the transfer log, to-do moves and history, the event built from that log,
 * resumption of delegations, member variables, and the duplicate-link cleanup. The task listeners
 * are only registered here; they run when the context closes.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.exception.WFTaskException;

/**
 * A participant hands his part of a task on to another user (转交).
 * <p>
 * The owner's participant link is replaced by one for the new user, a "transfer" handle log is
 * written (the owner as owner, the new user as assignee), the to-dos move from the owner to the
 * new user and the task listeners hear "approverModify" once the command context closes.
 * <p>
 * The owner is ownerId when given (a task-center rule acting for its owner), else the current
 * user. isAuto marks a transfer made by a rule, which notes the log as "系统自动转交".
 */
public class TaskTransferCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String PARTICIPANT = "participant";
    private static final String TRANSFER = "transfer";

    private final Long taskId;
    private final Long transfererId;
    private final ILocaleString transferMsg;
    private final Boolean isAllowDelegation;
    private final Long ownerId;
    private final Boolean isAllowCirculate;
    private final Boolean isAuto;

    public TaskTransferCmd(Long taskId, Long transfererId, ILocaleString transferMsg, Boolean isAllowDelegation) {
        // No ownerId, so the owner is whoever runs the command; circulation allowed and not
        // automatic.
        this(taskId, transfererId, transferMsg, isAllowDelegation, null, Boolean.TRUE, Boolean.FALSE);
    }

    public TaskTransferCmd(Long taskId, Long transfererId, ILocaleString transferMsg, Boolean isAllowDelegation,
            Long ownerId, Boolean isAllowCirculate, Boolean isAuto) {
        this.taskId = taskId;
        this.transfererId = transfererId;
        this.transferMsg = transferMsg;
        this.isAllowDelegation = isAllowDelegation;
        this.ownerId = ownerId;
        this.isAllowCirculate = isAllowCirculate;
        this.isAuto = isAuto;
    }

    public Boolean getIsAllowDelegation() {
        return isAllowDelegation;
    }

    public Boolean getIsAllowCirculate() {
        return isAllowCirculate;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (taskId == null || transfererId == null) {
            // Both ids are checked before any lookup, so a null never reaches the entity managers.
            throw new WFObjectNotFoundException(ResManager.loadKDString("转交的任务或转交人为空。", "TaskTransferCmd_0", "bos-wf-engine"));
        }
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        // A missing task is reported as possibly already handled, since a completed task no longer
        // has a runtime row.
        if (task == null) {
            throw new WFObjectNotFoundException(String.format(
                    ResManager.loadKDString("任务[%s]不存在，可能已经被处理。", "TaskTransferCmd_1", "bos-wf-engine"), taskId));
        }
        // The owner is resolved when execute runs, not at construction, so without ownerId it is
        // the user of the thread that executes the command.
        Long owner = ownerId != null ? ownerId : Long.valueOf(RequestContext.get().getUserId());
        IdentityLinkEntityManager linkManager = commandContext.getIdentityLinkEntityManager();
        List<IdentityLinkEntity> ownerLinks = linkManager.findIdentityLinkByTaskUserAndType(taskId, owner, PARTICIPANT);
        // The owner must still hold a participant link. If not, taskHasBeenHandled names the bill
        // number, or the task id when the bill number is null.
        if (ownerLinks == null || ownerLinks.isEmpty()) {
            throw new WFTaskException(WFErrorCode.taskHasBeenHandled(), task.getBillNo() == null ? String.valueOf(taskId) : task.getBillNo());
        }
        List<IdentityLinkEntity> targetLinks = linkManager.findIdentityLinkByTaskUserAndType(taskId, transfererId, PARTICIPANT);
        // This rejects a transfer to oneself, and a transfer to someone already a participant. For
        // example, owner 1001 with transfererId 1001 fails here, before anything is written.
        if (transfererId.equals(owner) || (targetLinks != null && !targetLinks.isEmpty())) {
            throw new WFTaskException(WFErrorCode.participantExistForTransferError());
        }

        // 协作中的人随转交一起处理
        new TaskTransferDealWithCoordinateCmd(taskId, String.valueOf(transfererId)).execute(commandContext);

        // The template is taken before the loop deletes the links. The new link copies its parent
        // task, process definition and composite task ids.
        IdentityLinkEntity template = ownerLinks.get(0);
        // Every owner link is removed from the in-memory list, the runtime table and the history,
        // so later steps in this context no longer see the owner; only one link is inserted for
        // the new user.
        for (IdentityLinkEntity link : ownerLinks) {
            task.getIdentityLinks().remove(link);
            linkManager.delete(link);
            commandContext.getHistoricIdentityLinkEntityManager().delete(link.getId());
        }
        insertIdentityLink(commandContext, task, template);
        // The log is written after the new link and before the event, because
        // dispatchTransferEvent sends this log entity.
        TaskHandleLogEntity log = insertHandleLog(commandContext, task, owner);

        // the badge updates dedup these lists in place, so they must be modifiable
        commandContext.getMessageService().deleteToDo(taskId, new java.util.ArrayList<>(Collections.singletonList(owner)));
        commandContext.getMessageService().createTransferToDo(taskId, new java.util.ArrayList<>(Collections.singletonList(transfererId)));
        // The history records that the task's participant moved from the owner to the new user.
        commandContext.getHistoryManager().recordTaskParticipant(taskId, owner, Collections.singletonList(transfererId));

        dispatchTransferEvent(commandContext, log);
        // 恢复委托任务
        new ResumeDelegateTasksCmd(taskId).execute(commandContext);
        // The ids are passed as text, owner first, then the new user.
        commandContext.getTaskEntityManager().updateYzjTaskMemberInfoVariables(commandContext, task, String.valueOf(owner),
                String.valueOf(transfererId));
        // This runs after the new link exists. It drops any coordinate link the new user holds,
        // with its rule relations, and any second participant link of that user, keeping the first
        // one found.
        new TaskTransferDealWithSameUserCmd(taskId, new ArrayList<>(Collections.singletonList(transfererId))).execute(commandContext);
        // Registered last, so the listeners see the task only after all the writes above.
        addListenerNotification(commandContext, task);
        return null;
    }

    private void insertIdentityLink(CommandContext commandContext, TaskEntity task, IdentityLinkEntity template) {
        IdentityLinkEntity link = new IdentityLinkEntityImpl();
        link.setUserId(transfererId);
        link.setUserName(WfUtils.findUserName(transfererId));
        link.setUserNameFormatter(ParticipantHelper.getParticipantDisplayInfo(task, transfererId));
        link.setType(PARTICIPANT);
        link.setTaskId(taskId);
        link.setParenttaskid(template.getParenttaskid());
        link.setProcessDefId(template.getProcessDefId());
        link.setProcessInstanceId(task.getProcessInstanceId());
        // The composite task id is copied only when the template has one; otherwise the new link
        // keeps its default.
        if (template.getCompositeTaskId() != null) {
            link.setCompositeTaskId(template.getCompositeTaskId());
        }
        // A null message leaves the transfer opinion unset rather than writing null.
        if (transferMsg != null) {
            link.setTransferOpinion(transferMsg);
        }
        // One clock reading serves both dates, so a new link's create and modify times are equal.
        Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        link.setCreateDate(now);
        link.setModifyDate(now);
        commandContext.getIdentityLinkEntityManager().insert(link);
        // Adding the link to the task's in-memory list keeps the entity consistent with the table
        // for later steps in this context.
        task.getIdentityLinks().add(link);
    }

    private TaskHandleLogEntity insertHandleLog(CommandContext commandContext, TaskEntity task, Long owner) {
        TaskHandleLogEntity log = new TaskHandleLogEntityImpl();
        Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        log.setAssigneeid(transfererId);
        log.setAssignee(WfUtils.findUserName(transfererId));
        log.setOwnerId(owner);
        log.setCreateDate(now);
        log.setModifyDate(now);
        log.setType(TRANSFER);
        log.setTaskId(taskId);
        if (transferMsg != null) {
            log.setOpinion(transferMsg);
        }
        log.setProcessDefinitionId(task.getProcessDefinitionId());
        log.setProcessInstanceId(task.getProcessInstanceId());
        log.setBusinessKey(task.getBusinessKey());
        log.setBillNo(task.getBillNo());
        log.setIsadminforward(false);
        log.setActivityId(task.getTaskDefinitionKey());
        log.setActivityName(task.getName());
        // Boolean.TRUE.equals treats a null isAuto as false, so only an explicit TRUE adds the
        // note.
        if (Boolean.TRUE.equals(isAuto)) {
            log.setNote(WfUtils.getPromptWordLocaleString("系统自动转交", "TaskTransferCmd_2", "bos-wf-engine"));
        }
        commandContext.getTaskHandleLogEntityManager().insert(log);
        // The same log also feeds the operation log; the two null arguments leave its extra
        // details empty.
        WfOperationLogUtil.recordOperationLogFromTaskHandle(commandContext, log, null, null);
        return log;
    }

    private void dispatchTransferEvent(CommandContext commandContext, TaskHandleLogEntity log) {
        ActivitiEventDispatcher dispatcher = commandContext.getProcessEngineConfiguration().getEventDispatcher();
        // With no dispatcher, or a disabled one, the event is skipped silently and the transfer
        // still completes.
        if (dispatcher != null && dispatcher.isEnabled()) {
            dispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_TRANSFER, log));
        }
    }

    /** Task listeners of engine tasks hear "approverModify" after everything above is written. */
    private void addListenerNotification(CommandContext commandContext, final TaskEntity task) {
        String source = task.getSource();
        // A null source counts as an engine task; any other source except "wf" (any case) gets no
        // listener call.
        if (source != null && !"wf".equalsIgnoreCase(source)) {
            return;
        }
        final kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(task.getProcessDefinitionId(),
                task.getProcessInstanceId());
        // The task's node must exist in the process and be a UserTask; any other node type, or a
        // missing process, skips the listeners.
        if (process == null || !(process.getFlowElement(task.getTaskDefinitionKey()) instanceof UserTask)) {
            return;
        }
        final UserTask userTask = (UserTask) process.getFlowElement(task.getTaskDefinitionKey());
        // Deferring the call to the context's close means the listeners run after the transfer's
        // writes in this context, not in the middle of them.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("task-transfer") {
            @Override
            public void closed(CommandContext context) {
                context.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(userTask, task,
                        "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
            }
        });
    }
}
