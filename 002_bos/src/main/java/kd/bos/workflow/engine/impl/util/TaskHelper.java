package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoAudit;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.RevoteCompositeTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCirculationCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncExecutionConversionJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntity;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * What happens to a task when it is handled: its comment, completion and the flow going on, auto
 * audits, rejections that return to the rejecting node, composite tasks, priorities.
 */
public class TaskHelper {

    private static final Log log = LogFactory.getLog(TaskHelper.class);
    private static final String AUDITNUMBER = "auditNumber";
    private static final String AUDITNAME = "auditName";
    private static final String AUDITMESSAGE = "auditMessage";
    private static final String AUDITTYPE = "auditType";

    // static helpers //////////////////////////////////////////////////////////////////////////

    /**
     * Tasks created together at one node visit share a group number: the id of the node's
     * multi-instance root execution, else the execution's own id.
     */
    public static Long addGroupInfo(TaskEntity task, ExecutionEntity execution) {
        // Without an execution, the task is a group of its own.
        if (execution == null) {
            return task.getId();
        }
        if (execution.isMultiInstanceRoot()) {
            return execution.getId();
        }
        Object parent = execution.getParent();
        // Example: the root is 100 and its child executions are 101 and 102. Tasks on 101 and 102
        // both get group 100. A plain execution 101 gives 101.
        if (parent instanceof ExecutionEntity && ((ExecutionEntity) parent).isMultiInstanceRoot()) {
            return ((ExecutionEntity) parent).getId();
        }
        return execution.getId();
    }

    /** Keeps the node's page parameters on the task for its processing page. */
    public static void planSavePageParameter(UserTask userTask, TaskEntity task) {
        if (userTask == null || userTask.getBillSetting() == null) {
            return;
        }
        // A null or empty map writes no variable.
        if (userTask.getBillSetting().getPageParameter() != null && !userTask.getBillSetting().getPageParameter().isEmpty()) {
            task.setVariableLocal("pageParameter", SerializationUtils.toJsonString(userTask.getBillSetting().getPageParameter()));
        }
    }

    /** The priority of a task level: the value of the task mark with that number, else 0. */
    public static Integer getPriorityValueByTaskLevel(Object level, Long taskId) {
        if (level == null || WfUtils.isEmpty(level.toString())) {
            return 0;
        }
        // Needs an active command context.
        CommandContext commandContext = Context.getCommandContext();
        TaskMarkEntity mark = commandContext.getTaskMarkEntityManager().getTaskMarkEntityByNumber(level.toString());
        if (mark == null) {
            return 0;
        }
        String value = mark.getValue();
        try {
            // Example: " 5 " gives 5. "high" logs a warning and gives 0.
            return WfUtils.isEmpty(value) ? 0 : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            log.warn(String.format("task %s: priority of level %s is not a number: %s", taskId, level, value));
            return 0;
        }
    }

    /** Gives every participant of the task the priority of the level. */
    public static void setTaskPriority(String level, List<IdentityLinkEntity> identityLinks, TaskEntity task) {
        Integer priority = getPriorityValueByTaskLevel(level, task.getId());
        // The variable keeps the level number, while the participants get its numeric value. A
        // null level still writes the variable and gives priority 0.
        task.setVariableLocal("priority", level);
        if (identityLinks != null) {
            for (IdentityLinkEntity link : identityLinks) {
                link.setPriority(priority);
            }
        }
    }

    /** Text for a handled task's state. */
    public static String getHandledStatusDesc(String handleState) {
        if (handleState == null) {
            return ResManager.loadKDString("已处理", "TaskHelper_0", "bos-wf-engine");
        }
        switch (handleState) {
            case "approve":
            case "approved":
                return ResManager.loadKDString("已同意", "TaskHelper_1", "bos-wf-engine");
            case "reject":
            case "rejected":
            case "dismissed":
                return ResManager.loadKDString("已驳回", "TaskHelper_2", "bos-wf-engine");
            case "terminate":
            case "terminated":
                return ResManager.loadKDString("已终止", "TaskHelper_3", "bos-wf-engine");
            case "transfer":
                return ResManager.loadKDString("已转交", "TaskHelper_4", "bos-wf-engine");
            case "withdraw":
                return ResManager.loadKDString("已撤回", "TaskHelper_5", "bos-wf-engine");
            default:
                return ResManager.loadKDString("已处理", "TaskHelper_0", "bos-wf-engine");
        }
    }

    /** Keeps only the reject targets the instance has already passed through. */
    public static List<SelectNodesModel> filterUnFlowThrough(List<SelectNodesModel> rejectOptions, Long processInstanceId) {
        if (rejectOptions == null) {
            return null;
        }
        List<HistoricActivityInstanceEntity> passed = Context.getCommandContext().getHistoricActivityInstanceEntityManager()
                .findByQueryFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });
        List<String> passedIds = new ArrayList<>();
        for (HistoricActivityInstanceEntity activity : passed) {
            passedIds.add(activity.getActivityId());
        }
        List<SelectNodesModel> ret = new ArrayList<>();
        for (SelectNodesModel option : rejectOptions) {
            if (passedIds.contains(option.getItemId())) {
                ret.add(option);
            }
        }
        // An empty result is returned as null, the same as when no options were passed. The order
        // of the options is kept.
        return ret.isEmpty() ? null : ret;
    }

    /** Whether other tasks are merged into this one (a composite task). */
    public static boolean isComposeTask(Long taskId) {
        // Only rows of other tasks count: every task's own row may point at itself.
        return QueryServiceHelper.exists("wf_participant",
                new QFilter[] { new QFilter("compositetaskid", "=", taskId), new QFilter("taskid", "!=", taskId) });
    }

    /** Before a composite task goes, gives the tasks merged into it a new composite task. */
    public static void dealWithCompositeTask(Long taskId) {
        new RevoteCompositeTaskIdCmd(Collections.singletonList(taskId)).execute(Context.getCommandContext());
    }

    // comments and completion /////////////////////////////////////////////////////////////////

    /**
     * Records the handling of a task as a comment: decision (auditNumber, auditName, auditType)
     * and message (auditMessage) from the variables.
     */
    public Comment addComment(Long taskId, Long processInstanceId, Long userId, String type, Map<String, Object> variables) {
        CommandContext commandContext = Context.getCommandContext();
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        CommentEntity comment = commandContext.getCommentEntityManager().create();
        comment.setTaskId(taskId);
        comment.setProcessInstanceId(processInstanceId);
        comment.setUserId(userId);
        // An empty type is stored as "comment".
        comment.setType(WfUtils.isEmpty(type) ? "comment" : type);
        comment.setTime(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
        // The step is computed before the insert, so it does not count this comment itself.
        comment.setStep(commandContext.getCommentEntityManager().calculateStep(processInstanceId));
        if (task != null) {
            comment.setActivityId(task.getTaskDefinitionKey());
        } else {
            // a task completed just before: its node is kept in its history
            HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
            // When neither the task nor its history is found, the comment has no node.
            comment.setActivityId(hiTask == null ? null : hiTask.getTaskDefinitionKey());
        }
        if (variables != null) {
            // auditNumber and auditType must be strings or absent; any other type fails the cast.
            comment.setResultNumber((String) variables.get(AUDITNUMBER));
            Object name = variables.get(AUDITNAME);
            if (name != null) {
                comment.setResultName(name instanceof ILocaleString ? (ILocaleString) name : new LocaleString(name.toString()));
            }
            Object message = variables.get(AUDITMESSAGE);
            if (message != null) {
                // a job's variables come back from JSON with the message as a map of languages
                comment.setMessage(message instanceof ILocaleString ? (ILocaleString) message
                        : message instanceof Map ? LocaleString.fromMap((Map<String, ?>) message) : new LocaleString(message.toString()));
            }
            comment.setDecisionType((String) variables.get(AUDITTYPE));
        }
        commandContext.getCommentEntityManager().insert(comment);
        return comment;
    }

    /**
     * Keeps the attachments handed in with a completion (variable "attachments": host attachment
     * ids, or maps with "id" and "name") as historic attachments of the comment.
     */
    public void addHiAttachment(Comment comment, Map<String, Object> variables) {
        Object attachments = variables == null ? null : variables.get("attachments");
        if (comment == null || !(attachments instanceof Collection)) {
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        // The attachment is owned by the user of the request, which need not be the comment's
        // user.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        for (Object item : (Collection<?>) attachments) {
            Object id = item instanceof Map ? ((Map<?, ?>) item).get("id") : item;
            // Map items without an "id", and null items, are skipped.
            if (id == null) {
                continue;
            }
            HistoricAttachmentEntity attachment = commandContext.getHistoricAttachmentEntityManager().create();
            attachment.setProcessInstanceId(comment.getProcessInstanceId());
            attachment.setTaskId(comment.getTaskId());
            // The comment's id links the attachment to the comment.
            attachment.setContentId(comment.getId());
            // Each id must be a whole number written as text or as a number; anything else throws
            // and stops the loop.
            attachment.setUrlId(Long.valueOf(id.toString()));
            attachment.setUserId(userId);
            if (item instanceof Map && ((Map<?, ?>) item).get("name") != null) {
                attachment.setName(((Map<?, ?>) item).get("name").toString());
            }
            attachment.setCreateDate(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
            commandContext.getHistoricAttachmentEntityManager().insert(attachment);
        }
    }

    /** Completes the task for the user and lets the process go on. */
    public void CompleteTask(TaskEntity task, Long userId, Map<String, Object> variables, boolean continueProcess) {
        finishTask(task, userId, variables);
        if (continueProcess) {
            // the leave reads the decision (auditNumber, dynType, nextNodeId) from the completed task
            task.getExecution().setCurrentTaskOnly(task);
            Context.getAgenda().planTriggerExecutionOperation(task.getExecution());
        }
    }

    /** Completes the task for the user without moving the process on. */
    public void completeTaskWithOutContinue(TaskEntity task, Long userId, Map<String, Object> variables, boolean deleteTask) {
        if (deleteTask) {
            finishTask(task, userId, variables);
        } else if (variables != null) {
            task.setVariablesLocal(variables);
        }
    }

    private void finishTask(TaskEntity task, Long userId, Map<String, Object> variables) {
        CommandContext commandContext = Context.getCommandContext();
        // An empty map writes nothing. Only auditType affects the handle state.
        if (variables != null && !variables.isEmpty()) {
            task.setVariablesLocal(variables);
        }
        if (variables != null && variables.get(AUDITTYPE) != null) {
            // auditType becomes the handle state as text. Any type goes through String.valueOf.
            task.setHandleState(String.valueOf(variables.get(AUDITTYPE)));
        }
        // The assignee must be set before the complete listeners run, so that they see the
        // handler.
        if (userId != null) {
            // the handler's own to-do is dealt, not cancelled with the other participants' (the complete listener skips the assignee)
            task.setAssigneeId(userId);
        }
        commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(task, "complete");
        // Deletion comes after the listeners, so the listeners still see an open task.
        commandContext.getTaskEntityManager().deleteTask(task, "completed", false, false);
        if (userId != null) {
            // With a null user, the historic assignee and the to-do are left alone. This is the
            // case for an automatic audit without a participant auditor.
            updateHistoricIdentityLinkEntities(commandContext, task.getId(), userId);
            // a batch's compensation completes a task whose to-do its quick part already dealt
            if (variables == null || !Boolean.TRUE.equals(variables.get(VariableConstants.TASKCOMPENSATION))) {
                commandContext.getMessageService().dealToDo(task, userId);
            }
        }
    }

    /**
     * The quick part of a batch completion: the tasks leave their handlers' to-do lists at once; the
     * compensation job planned next completes each task, writes its comment and moves the process on.
     */
    public void quickBatchCompleteTask(List<TaskEntity> tasks, Long userId, boolean async) {
        for (TaskEntity task : tasks) {
            // Hidden tasks are refused by isValidate as already handled, so a second batch cannot
            // take the same tasks before their compensation runs.
            task.setDisplay(false);
        }
        Context.getCommandContext().getMessageService().dealToDo(tasks, userId, async);
    }

    /**
     * Checks a task can be handled in a batch: still open, with the chosen decision on its node. A task
     * hidden pending the completion of an earlier approval is refused as handled.
     */
    public boolean isValidate(TaskEntity task, Map<String, Object> variables) {
        if (task == null || task.getExecution() == null) {
            return false;
        }
        // A hidden task throws instead of returning false, so the whole batch stops.
        if (!task.isDisplay()) {
            throw new WFObjectNotFoundException(String.format(
                    ResManager.loadKDString("任务[%s]已经被处理", "BatchCompleteTask_6", "bos-wf-engine"), task.getId()));
        }
        Object number = variables == null ? null : variables.get(AUDITNUMBER);
        // A batch without a decision number accepts any open task.
        if (number == null) {
            return true;
        }
        FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(),
                task.getTaskDefinitionKey());
        // Nodes that are not user tasks are never valid for a decided batch.
        return element instanceof UserTask && BpmnModelUtil.getApproveTypeByNum((UserTask) element, number.toString()) != null;
    }

    /** Plans the completion work that follows a batch of completed tasks (to-dos, messages). */
    public void planBatchCompensationTaskJob(List<TaskEntity> tasks, Map<String, Object> variables) {
        for (TaskEntity task : tasks) {
            planCompensationTaskJob(task, variables);
        }
    }

    public void planCompensationTaskJob(TaskEntity task, Map<String, Object> variables) {
        CommandContext commandContext = Context.getCommandContext();
        JobEntity job = commandContext.getJobEntityManager().create();
        fillJob(job, task.getExecution());
        job.setJobHandlerType("async-compensationTaskJob");
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("taskId", task.getId());
        if (variables != null) {
            // read back under the handler's key ("varaibles")
            cfg.put(kd.bos.workflow.engine.impl.jobexecutor.AsyncCompensationTaskJobHandler.VARIABLES, variables);
        }
        // The variables go through JSON, so locale strings come back as maps of languages.
        // addComment accepts that form for the message.
        job.setJobHandlerConfiguration(SerializationUtils.toJsonString(cfg));
        commandContext.getJobManager().scheduleAsyncJob(job);
    }

    public void addOperationLogForTasks(CommandContext commandContext, List<TaskEntity> tasks, Map<String, Object> variables,
            Long userId) {
        for (TaskEntity task : tasks) {
            OperationLogEntity operationLog = new OperationLogEntityImpl();
            operationLog.setTaskId(task.getId());
            operationLog.setProcInstId(task.getProcessInstanceId());
            operationLog.setActivityId(task.getTaskDefinitionKey());
            operationLog.setActivityName(task.getName());
            operationLog.setType("batchAudit");
            operationLog.setOwnerId(userId);
            Object message = variables == null ? null : variables.get(AUDITMESSAGE);
            if (message != null) {
                operationLog.setOpinion(message instanceof ILocaleString ? (ILocaleString) message : new LocaleString(message.toString()));
            }
            WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
        }
    }

    /** Moves the execution on in a job instead of now. */
    public void planExecutionOperationAsync(CommandContext commandContext, ExecutionEntity execution) {
        JobEntity job = commandContext.getJobEntityManager().create();
        fillJob(job, execution);
        job.setJobHandlerType("async-trigger");
        commandContext.getJobManager().scheduleAsyncJob(job);
    }

    /** Plans the conversion of the bills by the line the execution took into the bill node it stands at (a job). */
    public void planExecutionConversionAsync(CommandContext commandContext, ExecutionEntity execution, String incomingFlow) {
        JobEntity job = commandContext.getJobEntityManager().create();
        fillJob(job, execution);
        job.setJobHandlerType(AsyncExecutionConversionJobHandler.TYPE);
        job.setJobHandlerConfiguration(SerializationUtils.toJsonString(
            Collections.singletonMap(AsyncExecutionConversionJobHandler.INCOMINGFLOW, incomingFlow)));
        commandContext.getJobManager().scheduleAsyncJob(job);
    }

    private static void fillJob(JobEntity job, ExecutionEntity execution) {
        // what the job acquisition reads, as DefaultJobManager.createJob sets it
        job.setJobType(kd.bos.workflow.engine.impl.asyncexecutor.DefaultJobManager.JOBTYPE_MESSAGE);
        // Every job created here gets the engine's configured number of retries.
        job.setRetries(Context.getProcessEngineConfiguration().getAsyncExecutorNumberOfRetries());
        job.setState(kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum.CREATED.getNumber());
        job.setSource(kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory.getWFSource());
        job.setExecutionId(execution.getId());
        job.setProcessInstanceId(execution.getProcessInstanceId());
        job.setProcessDefinitionId(execution.getProcessDefinitionId());
        job.setBusinessKey(execution.getBusinessKey());
        job.setEntityNumber(execution.getEntityNumber());
        job.setElementId(execution.getCurrentActivityId());
        job.setCreateDate(WfUtils.now());
    }

    /** Records the user as the one who handled the (historic) task. */
    public void updateHistoricIdentityLinkEntities(CommandContext commandContext, Long taskId, Long userId) {
        HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        if (hiTask == null) {
            return;
        }
        hiTask.setAssigneeId(userId);
        ILocaleString name = WfUtils.findUserName(userId);
        // The name stored is only the locale value of the name, not all its languages.
        hiTask.setAssignee(name == null ? null : name.getLocaleValue());
        commandContext.getHistoricTaskInstanceEntityManager().update(hiTask);
    }

    // auto audit //////////////////////////////////////////////////////////////////////////////

    /** Whether the process approves the same person automatically and its starter is among the task's participants. */
    public boolean isStarterSameAsAuditor(TaskEntity task) {
        Long starter = task.getStarterId();
        if (starter == null || task.getIdentityLinks() == null || !Boolean.TRUE.equals(ProcessDefinitionUtil
            .getProcess(task.getProcessDefinitionId(), task.getProcessInstanceId()).getAutoAuditWhenSamePerson())) {
            return false;
        }
        for (IdentityLinkEntity link : task.getIdentityLinks()) {
            // Only participant links count. Other link types of the starter are ignored.
            if (starter.equals(link.getUserId()) && "participant".equals(link.getType())) {
                return true;
            }
        }
        return false;
    }

    /** Audits the execution's task automatically for the participant with the decision. */
    public void doAutoAudit(ExecutionEntity execution, DecisionOption option, Long participantId, Object auditMsg) {
        TaskEntity task = execution.getCurrentTask();
        if (task == null || option == null) {
            return;
        }
        // A non-locale message is wrapped as a LocaleString.
        Map<String, Object> variables = decisionVariables(option, toLocale(auditMsg));
        // The comment is written while the task is still open, so its node comes from the task and
        // not from its history.
        addComment(task.getId(), task.getProcessInstanceId(), participantId, null, variables);
        // The task is marked as automatic before it is completed and deleted.
        Context.getCommandContext().getTaskEntityManager().changeTaskExecutionType(task, VariableConstants.BYAUTO);
        CompleteTask(task, participantId, variables, true);
    }

    /** Audits a task automatically on expiry, with the node's automatic opinion and handler. */
    public void doAutoAudit(ExecutionEntity execution, AutoAudit autoAudit, DecisionOption option, ILocaleString opinion,
            ILocaleString processHandler, boolean continueProcess) {
        TaskEntity task = execution.getCurrentTask();
        if (task == null || option == null) {
            return;
        }
        Map<String, Object> variables = decisionVariables(option, opinion);
        variables.put("processHandler", processHandler);
        Long userId = null;
        // The first participant audits only when the node says so. Otherwise the user stays null
        // and finishTask skips the historic assignee and the to-do.
        if (autoAudit != null && Boolean.TRUE.equals(autoAudit.getParticipantAsAutoAuditor()) && task.getIdentityLinks() != null
                && !task.getIdentityLinks().isEmpty()) {
            userId = task.getIdentityLinks().get(0).getUserId();
        }
        addComment(task.getId(), task.getProcessInstanceId(), userId, null, variables);
        Context.getCommandContext().getTaskEntityManager().changeTaskExecutionType(task, VariableConstants.BYAUTO);
        CompleteTask(task, userId, variables, continueProcess);
    }

    private static Map<String, Object> decisionVariables(DecisionOption option, ILocaleString message) {
        Map<String, Object> variables = new HashMap<>();
        variables.put(AUDITNUMBER, option.getNumber());
        variables.put(AUDITNAME, new LocaleString(option.getName()));
        variables.put(AUDITTYPE, option.getAuditType());
        if (message != null) {
            variables.put(AUDITMESSAGE, message);
        }
        return variables;
    }

    private static ILocaleString toLocale(Object value) {
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    /**
     * After a transfer, the new handler may already have approved this process before; the task
     * is then approved for them automatically with the node's default decision.
     */
    public void autoTransferRepeaterApproval(CommandContext commandContext, Long taskId, Long userId) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null || !kd.bos.workflow.engine.task.TaskUtils.isRepeaterAndApproval(userId, task.getProcessInstanceId())) {
            return;
        }
        FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(),
                task.getTaskDefinitionKey());
        if (element instanceof AuditTask) {
            // A null default decision makes doAutoAudit do nothing. Nodes that are not audit tasks
            // are never approved again.
            DecisionOption option = WfUtils.getDefaultDecision((AuditTask) element);
            doAutoAudit(task.getExecution(), option, userId, null);
        }
    }

    /** Circulates the task to the users (automatic circulation of a node). */
    public void taskAutoCirculate(CommandContext commandContext, UserTask userTask, ExecutionEntity execution, Long taskId,
            List<Long> userIds, ILocaleString suggestion) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        // The sender is the process starter, or the current user when there is no starter.
        Long sender = execution != null && execution.getStartUserId() != null ? execution.getStartUserId()
                : Long.valueOf(RequestContext.get().getUserId());
        new TaskCirculationCmd(taskId, userIds, suggestion, sender, Boolean.TRUE).execute(commandContext);
    }

    /** The users' names joined with "," per language. */
    public ILocaleString getParticipantName(List<Long> userIds) {
        ILocaleString ret = new LocaleString();
        if (userIds == null) {
            return ret;
        }
        for (Long userId : userIds) {
            ILocaleString name = WfUtils.findUserName(userId);
            if (name == null) {
                continue;
            }
            for (Map.Entry<String, String> entry : name.entrySet()) {
                String joined = ret.get(entry.getKey());
                // Example: names {zh_CN: A} and {zh_CN: B, en: B} give zh_CN "A,B" and en "B". A
                // user without a given language adds nothing to that language.
                ret.setItem(entry.getKey(), WfUtils.isEmpty(joined) ? entry.getValue() : joined + "," + entry.getValue());
            }
        }
        return ret;
    }

    // composite tasks /////////////////////////////////////////////////////////////////////////

    /**
     * A user with an open task of the same instance handles the new task with it: the new
     * participant row points at that task as its composite task; otherwise at its own task.
     */
    public void calcCompositeTask(ExecutionEntity mainExecution, UserTask userTask, List<Long> userIds,
            Map<String, IdentityLinkEntity> identityLinkMap) {
        if (userIds == null || identityLinkMap == null) {
            return;
        }
        TaskEntityManager taskManager = Context.getCommandContext().getTaskEntityManager();
        List<TaskEntity> openTasks = taskManager.findTasksByProcessInstanceId(mainExecution.getProcessInstanceId());
        for (Long userId : userIds) {
            // Links are keyed by the user id as a string.
            IdentityLinkEntity link = identityLinkMap.get(String.valueOf(userId));
            if (link == null) {
                continue;
            }
            Long composite = link.getTaskId();
            for (TaskEntity open : openTasks) {
                // Skips the task the new link belongs to, and deleted open tasks.
                if (open.getId().equals(link.getTaskId()) || open.isDeleted() || open.getIdentityLinks() == null) {
                    continue;
                }
                for (IdentityLinkEntity other : open.getIdentityLinks()) {
                    if (userId.equals(other.getUserId()) && "participant".equals(other.getType())) {
                        // The user's last matching open task wins. A task already merged into
                        // another points to that other task, so a chain collapses to one
                        // composite. Example: user 7 is on open task 200, whose row has composite
                        // 150, so the new row gets 150. If the composite on that row is null, the
                        // new row gets 200.
                        composite = other.getCompositeTaskId() != null ? other.getCompositeTaskId() : open.getId();
                    }
                }
            }
            link.setCompositeTaskId(composite);
        }
    }

    // rejection ///////////////////////////////////////////////////////////////////////////////

    /**
     * The node that rejected to the given activity instance: the people-handled node the instance
     * came from, when that node's handling was a rejection; null otherwise.
     */
    public String getRejectNodeId(Long processInstanceId, Long currentActInstId) {
        HistoricActivityInstanceEntity source = findRejectSource(currentActInstId);
        return source == null ? null : source.getActivityId();
    }

    public boolean isRejectTask(Long processInstanceId, Long currentActInstId, String activityId) {
        String rejectNodeId = getRejectNodeId(processInstanceId, currentActInstId);
        // A node rejected to by itself is not counted as a reject task.
        return rejectNodeId != null && !rejectNodeId.equals(activityId);
    }

    /** Whether the task's node was rejected to with "return to the rejecting node" allowed. */
    public boolean isRejectBackToNode(CommandContext commandContext, TaskEntity task) {
        String rejectNodeId = getRejectIdForRejectBackToNode(commandContext, task);
        if (rejectNodeId == null) {
            return false;
        }
        BpmnModel model = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
        FlowElement rejectNode = model.getFlowElement(rejectNodeId);
        return rejectNode instanceof AuditTask && ((AuditTask) rejectNode).isAllowRejectAndGoBack();
    }

    public String getRejectIdForRejectBackToNode(CommandContext commandContext, TaskEntity task) {
        if (task == null || task.getExecution() == null) {
            return null;
        }
        return getRejectNodeId(task.getProcessInstanceId(), task.getExecution().getCurrentActInstId());
    }

    private HistoricActivityInstanceEntity findRejectSource(Long actInstId) {
        if (actInstId == null) {
            return null;
        }
        CommandContext commandContext = Context.getCommandContext();
        HistoricActivityInstanceEntity current = commandContext.getHistoricActivityInstanceEntityManager().findById(actInstId);
        HistoricActivityInstanceEntity source = BpmnModelUtil.previousNode(commandContext.getHistoricActivityInstanceEntityManager(), current);
        // Only the node directly before this visit is checked, and only when people handled it.
        if (source == null || !BpmnModelUtil.instanceofUserTask(source.getActivityType()) || source.getTaskId() == null) {
            return null;
        }
        Map<String, Object> vars = commandContext.getHistoricVariableInstanceEntityManager().findVariablesByTaskId(source.getTaskId());
        // A rejection is recognised only by the previous node's task having auditType "reject"
        // among its historic variables.
        return vars != null && "reject".equals(vars.get(AUDITTYPE)) ? source : null;
    }

    /**
     * When the task's node was rejected to with "return to the rejecting node", its completion
     * goes straight back there: the variables say so (dynType and nextNodeId).
     */
    public void wrapBackToRejectVariables(CommandContext commandContext, TaskEntity task, Map<String, Object> variables) {
        if (!isRejectBackToNode(commandContext, task) || variables == null) {
            return;
        }
        // A new rejection from this node keeps its own target. Any other decision is sent back to
        // the node that rejected.
        if (!"reject".equals(variables.get(AUDITTYPE))) {
            variables.put("dynType", "dynBackToRejectNode");
            // This looks the rejecting node up a second time, the same way isRejectBackToNode did.
            variables.put("nextNodeId", getRejectIdForRejectBackToNode(commandContext, task));
        }
    }

    public void wrapBackToRejectVariables(CommandContext commandContext, TaskEntity task, Map<String, Object> variables,
            BpmnModel bpmnModel, UserTask userTask) {
        // The model and the node passed in are not needed: everything is read from the task.
        wrapBackToRejectVariables(commandContext, task, variables);
    }
}
