/*
 * Runs a user-task node when an execution reaches it. It builds the task, works out the
 * participants and asks DynamicFlowUtil whether the node is skipped. One of three branches
 * follows. A skipped first node is inserted, handed to the initiator, commented, completed and
 * deleted. A normal task is inserted with identity links, to-do and circulate jobs, and listeners
 * run. A plain skip is recorded and the execution moves on. Leaving is queued as a callback when
 * the current agenda operation is a ContinueProcessOperation; otherwise it happens at once.
 * trigger later leaves the node, but only once every task on the execution is deleted.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.agenda.AbstractOperation;
import kd.bos.workflow.engine.impl.agenda.ContinueProcessOperation;
import kd.bos.workflow.engine.impl.agenda.callback.AutoLeaveWhenContinueProcessCallback;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

import org.apache.commons.lang.StringUtils;

/**
 * Behavior bound to one UserTask model node. The model node supplies participants, decision
 * options, circulate settings and the task type to every method here.
 */
public class UserTaskActivityBehavior extends TaskActivityBehavior {
    private static final long serialVersionUID = 1L;

    /**
     * Model node read by every method. Subclasses reach it directly because it is protected.
     */
    protected UserTask userTask;

    public UserTaskActivityBehavior(UserTask userTask) {
        this.userTask = userTask;
    }

    /**
     * Order matters here. The repeat check runs before the task is built, and participants and
     * subject are computed before the skip decision. The skip decision then picks the branch, and
     * each branch inserts or deletes the task and either leaves now, defers leaving, or waits for
     * trigger.
     */
    @Override
    public void execute(DelegateExecution execution) {
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntity mainExecution = ((ExecutionEntity)execution).getProcessInstance();
        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
        ParticipantCalculator participantCalculator = processEngineConfiguration.getParticipantCalculator();
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();

        BpmnModel bpm = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
        boolean isAutoProcess = bpm.isAutoFlow();
        // In an auto-flow model, a plain user task (as judged by instanceofUserTaskOnly on its
        // type) is left at once. No task is built and no participants are computed; other task
        // types continue below.
        if (isAutoProcess) {
            if (BpmnModelUtil.instanceofUserTaskOnly(userTask.getType())) {
                leave(execution);
                return;
            }
        }
        // 判断任务是否存在
        isTaskRepeated(execution, taskEntityManager);
        // 创建任务
        TaskEntity task = buildTaskEntity(execution);
        ((ExecutionEntity)execution).setCurrentTask(task);
        // Can be null. The null checks in the participant-variable update and the skip-flag test
        // depend on this.
        ParticipatantModel activeTaskParticipant = userTask.getParticipant();
        List<Long> userIds = null;
        // If calculation fails, the failure is tolerated only when the current node is marked
        // skippable. userIds then stays null when the calculator itself threw, and the subject
        // stays unset.
        try {
            // 参与人计算
            userIds = handleParticipants(activeTaskParticipant, task.getBusinessKey(), participantCalculator, execution);

            // 更新参与人流程变量
            TaskBehaviorUtil.updateParticipantVariable(task, userIds,
                userTask.getParticipant() == null ? false : userTask.getParticipant().isAllowNoneParticipant());
            // 计算任务主题
            task.setSubject(TaskBehaviorUtil.getTaskSubject(userTask, task, execution.getBusinessKey(), execution.getEntityNumber()));

        } catch (Exception e) {
            // Checks the execution held by the task, which buildTaskEntity linked to this same
            // execution.
            if (DynamicFlowUtil.isSkipCurNode(task.getExecution())) {
                logger.info(String.format("节点[%s-%s] cannot get participants, and skip,exception is [%s]", userTask.getId(),
                    userTask.getName(), WfUtils.getExceptionStacktrace(e)));
            } else {
                throw e;
            }
        }

        // 判断是否跳过审批
        SkipInfo skipInfo = getSkipInfo(task, (ExecutionEntity)execution);
        // When there are no participants, the cases are tried in order. First, the skip flag
        // (dynamic node info or model) marks a skip with reason "NoParticipant". Second, a first
        // node falls back to the start user. Third, unless empty participants are allowed or a
        // skip is already decided, a model-first node reuses users from activity history and every
        // other node throws.
        if (userIds == null || userIds.isEmpty()) {
            boolean skipNodeWithoutPart = false;
            // The dynamic attribute counts only when it is a Boolean. A string such as "true" or a
            // null leaves skipNodeWithoutPart false.
            Object skipNodeWithoutPartObj = DynamicFlowUtil.getDynNodeInfoByAttr((ExecutionEntity)execution, userTask.getId(), "skipNodeWithoutPart");
            if (skipNodeWithoutPartObj instanceof Boolean) {
                skipNodeWithoutPart = (boolean)skipNodeWithoutPartObj;
            }
            if (skipNodeWithoutPart || (activeTaskParticipant != null && activeTaskParticipant.isSkipNodeWithoutPart())) {
                skipInfo.setSkip(true);
                skipInfo.setSkipReason("NoParticipant");
            } else if (skipInfo.isFirstNode()) {
                userIds = new ArrayList<>();
                userIds.add(execution.getStartUserId());
            } else if (!userTask.getParticipant().isAllowNoneParticipant() && !skipInfo.isSkip()) {
				// A model-first node with no calculated users takes the users recorded earlier for
				// this activity in this instance. If none are found it throws; otherwise the users
				// still pass validateUserIds.
				if (BpmnModelUtil.isFirstNodeByModel(userTask)) {
					userIds = ParticipantHelper.getUserIdsForParticipantFromHiActivity(commandContext,
							task.getProcessInstanceId(), execution.getCurrentFlowElement().getId());
					if (userIds.isEmpty()) {
						throw ExceptionUtil.createWFNullParticipantException(execution);
					}
					userIds = participantCalculator.validateUserIds(execution, userIds);
				} else {
					throw ExceptionUtil.createWFNullParticipantException(execution);
				}
            }
        }

        // A skipped first approval node is still materialised as a task, so the history shows it.
        // It is handed to the initiator and then completed and deleted within this same call.
        if (skipInfo.isSkip() && skipInfo.isFirstNode()) { // 首个普通审批节点跳过
            // 插入任务
            task.setDueDate(null);
            // The due date is cleared before insert because the task is completed within this same
            // call.
            taskEntityManager.insert(task, (ExecutionEntity)execution);
            // 设置任务当前任务
            ((ExecutionEntity)execution).setCurrentTask(task);
            ((ExecutionEntity)execution).setCurrentTaskId(task.getId());
            executionEntityManager.update((ExecutionEntity)execution);

            // 添加处理人
            Long initiatorId = task.getStarterId();
            // A non-empty "_initiator_" variable overrides the task's starter. For example, "1001"
            // becomes initiatorId 1001; a non-numeric value makes Long.valueOf throw.
            String initiator = (String)execution.getVariable("_initiator_");
            if (WfUtils.isNotEmpty(initiator)) {
                initiatorId = Long.valueOf(initiator);
            }
            task.addUserIdentityLink(initiatorId, "participant");
            // 执行任务监听器

            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(this.userTask, task,
                "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
            // 将待办转移给流程启动人
            taskEntityManager.changeTaskAssignee(task, initiatorId, null);
            // 更新审批评论
            String operation = (String)((ExecutionEntity)execution).getProcessInstance().getVariable("_operation_");

            // Used as the operation name when the "_operation_" number does not resolve to a name
            // for this entity.
            ILocaleString defaultValue = WfUtils.getPromptWordLocaleString("提交", "UserTaskActivityBehavior_1", "bos-wf-engine");
            ILocaleString resultName = TaskBehaviorUtil.getOperationName(task.getEntityNumber(), operation, defaultValue);
            Object auditMessageObj = ((ExecutionEntity)execution).getProcessInstance().getVariable("auditmessage");
            // A JSON audit message is parsed into a Map. An empty map becomes null so that
            // resultName is used instead. A parse failure is only logged, and the original object
            // is kept.
            if (null != auditMessageObj && WfUtils.isJSONFormat(auditMessageObj)) {
                try {
                    Map auditMessageMap = SerializationUtils.fromJsonString(auditMessageObj.toString(),Map.class);
                    if (auditMessageMap.isEmpty()) {
                        auditMessageObj =null;
                    }else {
                        auditMessageObj = auditMessageMap;
                    }
                } catch (Exception e) {
                    logger.info(e.getMessage());
                }
            }
            // Any empty message, including the nulled empty map, falls back to the operation name.
            if(WfUtils.isEmptyString(auditMessageObj)){
                auditMessageObj = resultName;
            }

            // Comment payload. "assignee" starts as the initiator's name and is replaced below
            // when the initiator is not the task starter.
            Map<String, Object> vars = new HashMap<String, Object>();
            vars.put("auditNumber", operation);
            vars.put("auditName", resultName);
            vars.put("auditMessage", auditMessageObj);
            vars.put("assignee", WfUtils.findUserName(initiatorId));
            // When someone else submitted for the starter, the name is built per locale from the
            // prompt template. The first %s is the initiator's name and the second is the
            // starter's name in the same locale. Locales without a template are left out of the
            // result.
            if (!initiatorId.equals(task.getStarterId())) {
                ILocaleString name = new LocaleString();
                ILocaleString assignee = WfUtils.findUserName(initiatorId);
                ILocaleString startName = task.getStartName();
                ILocaleString dai = WfUtils.getPromptWordLocaleString("%s(代%s)", "UserTaskActivityBehavior_2", "bos-wf-engine");
                if (assignee != null && WfUtils.isNotEmpty(assignee)) {
                    for (Map.Entry<String, String> assigneeEntry : assignee.entrySet()) {
                        String key = assigneeEntry.getKey();
                        String val = dai.get(key);
                        if (WfUtils.isNotEmpty(val)) {
                            name.put(key, String.format(val, assigneeEntry.getValue(), startName.get(key)));
                        }
                    }
                }
                vars.put("assignee", name);
            }
            taskHelper.addComment(task.getId(), task.getProcessInstanceId(), initiatorId, "comment", vars);
            // The same audit number, name and message are also stored as task-local variables, so
            // they are kept with the task itself as well as in the comment.
            Map<String, Object> variables = new HashMap<>();
            variables.put("auditName", resultName);
            variables.put("auditNumber", operation);
            variables.put("auditMessage", auditMessageObj);
            task.setVariablesLocal(variables);
            // 更新待办记录
            taskEntityManager.changeTaskExecutionType(task, "skip");
            // The execution type is set to "skip" first so that the to-do update sees it. The task
            // is then deleted with reason "first_usertask_skip".
            taskEntityManager.deleteTask(task, "first_usertask_skip", false, false);
            // 更新历史任务处理人
            taskHelper.updateHistoricIdentityLinkEntities(commandContext, task.getId(), Long.parseLong(RequestContext.get().getUserId()));
            // 记录跳过原因
            commandContext.getHistoryManager().recordActivityExecutionType((ExecutionEntity)execution, "skip", skipInfo.getSkipReason());
            // 执行任务监听器
            processEngineConfiguration.getListenerNotificationHelper().executeTaskListeners(task, "complete");
            // 发送任务创建事件
            if ("enterBoundary".equals(task.getExecutionType())) {
                // For an "enterBoundary" execution type, the method stops here. No TASK_CREATED
                // event is sent and the execution is not left.
                return;
            }
            if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
                Context.getProcessEngineConfiguration().getEventDispatcher()
                    .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_CREATED, task));
            }
            // 流转当前执行流
            AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
            // Inside a ContinueProcessOperation, leaving is registered as a callback on that
            // operation rather than done here. Any other agenda operation leaves immediately.
            if (agendaOperation instanceof ContinueProcessOperation) {
                ContinueProcessOperation wrappedOp = (ContinueProcessOperation)agendaOperation;
                wrappedOp.getCallbacks().add(new AutoLeaveWhenContinueProcessCallback(this, execution));
            } else {
                leave(execution);
            }
        } else if (!skipInfo.isSkip()) {

            // A "startProcessInstance" marker on this execution is rewritten to "start" before the
            // task is created. Other values are kept.
            if (execution.getVariableLocal("lastUserDealNode") != null
                && "startProcessInstance".equals(execution.getVariableLocal("lastUserDealNode"))) {
                execution.setVariableLocal("lastUserDealNode", "start");
            }

            // 设置其它节点属性
            setTaskOtherProperties(task, (ExecutionEntity)execution);
            // 任务创建，插入任务
            taskEntityManager.insert(task, (ExecutionEntity)execution);
            // 设置当前任务
            ((ExecutionEntity)execution).setCurrentTask(task);
            ((ExecutionEntity)execution).setCurrentTaskId(task.getId());
            // The execution is updated after insert so that it stores the new task id as its
            // current task.
            executionEntityManager.update((ExecutionEntity)execution);
            // Keyed by user id as a string. It maps each user to the link just created, and
            // calcCompositeTask reads it to build composite tasks.
            Map<String, IdentityLinkEntity> identityLinkMap = new HashMap<>();
            // With an empty list, which is reachable only when empty participants are allowed, the
            // task is inserted without links, delegation, composite tasks, priority or a to-do.
            if (userIds != null && !userIds.isEmpty()) {
                // 记录处理人
                for (Long userId : userIds) {
                    identityLinkMap.put(String.valueOf(userId), task.addUserIdentityLink(userId, "participant"));
                }
                String taskType = userTask.getType();
                // Delegation runs after the original participant links exist. It gets the full
                // list of node participants.
                taskDelegateForUserTask(task, userIds);

                if (userTask.isCompositeTasks()) { // 生成复合任务
                    commandContext.getProcessEngineConfiguration().getTaskHelper().calcCompositeTask(mainExecution, userTask, userIds,
                        identityLinkMap);
                }

                // 设置优先级
				Object taskLevel = DynamicFlowUtil.getDynNodeInfoByAttr((ExecutionEntity) execution, userTask.getId(),
						"priority");
				// The priority comes only from dynamic node info for this node id. It is applied
				// to every identity link of the task.
				if (WfUtils.isNotEmptyString(taskLevel)) {
					TaskHelper.setTaskPriority(taskLevel.toString(), task.getIdentityLinks(), task);
				}

                // 用户任务生成待办
                if ("UserTask".equals(taskType)) {
                    // Only tasks of type exactly "UserTask" get a to-do; other task types skip
                    // this step.
                    planToDoJob(commandContext, task.getId(), execution);
                }
            }
            // 自动抄送
            if (!WfUtils.isTesting() && "UserTask".equals(userTask.getType())) {
                // Outside test mode, user tasks schedule the circulate job for trigger "start" and
                // run precomputation with mode "through".
                planAutoCirculateJob(commandContext, execution, task.getId(), "start");
                // 预计算
                PreComputorHelper.doPreComputorFromActivityBehavior(execution.getProcessInstanceId(), "through", userTask, task);
            }

            // 任务监听器执行修改处理人方法
            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(this.userTask, task,
                "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
            // 处理创建后任务监听器
            processEngineConfiguration.getListenerNotificationHelper().executeAfterTaskListeners(task, "afterCreate");

            // 发送任务创建事件
            if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
                Context.getProcessEngineConfiguration().getEventDispatcher()
                    .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_CREATED, task));
            }
            // 定时回写页面参数
            TaskHelper.planSavePageParameter(userTask, task);

            // Runs last, so the close listener it registers is added after all of this command's
            // task work.
            judgeExitJobAndExecute(commandContext, task);
        } else {
            // 记录跳过原因
            commandContext.getHistoryManager().recordActivityExecutionType((ExecutionEntity)execution, skipInfo.getExecutionType(),
                skipInfo.getSkipReason());

            // A plain skip moves on just as a skipped first node does: it is deferred inside a
            // ContinueProcessOperation and immediate otherwise.
            AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
            if (agendaOperation instanceof ContinueProcessOperation) {

                // For a skipped AuditTask, a transient auditNumber whose approve type is not
                // "approve" is replaced. The replacement is the node's first approve option
                // number, when that number is non-empty. This happens only on the deferred path.
                if (userTask instanceof AuditTask) {
                    String auditNum =
                        (String)((ExecutionEntity)execution).getCurrentTask().getTransientVariableLocal("auditNumber");
                    String approveType = BpmnModelUtil.getApproveTypeByNum(userTask, auditNum);
                    if (!"approve".equals(approveType)) {
                        String firstApproveOptNum = BpmnModelUtil.getFirstApproveOptNum(userTask);
                        if (WfUtils.isNotEmpty(firstApproveOptNum)) {
                            ((ExecutionEntity)execution).getCurrentTask()
                                .setTransientVariableLocal("auditNumber", firstApproveOptNum);
                        }
                    }
                }

                ContinueProcessOperation wrappedOp = (ContinueProcessOperation)agendaOperation;
                wrappedOp.getCallbacks().add(new AutoLeaveWhenContinueProcessCallback(this, execution));
            } else {
                leave(execution);
            }
        }
    }

    /**
     * 任务创建后，在新事务中查找当前单据该节点操作对应的排他地址job，
     * 将其改为非排他，并把第一条job发送到mq处理
     */
    private void judgeExitJobAndExecute(CommandContext commandContext, TaskEntity task) {
        // Nothing is done unless the configuration check isNotDelayTriggerOperation is true.
        if (!WfConfigurationUtil.isNotDelayTriggerOperation()) {
            return;
        }
        // Uses the task category rather than the model type. Only plain user tasks continue.
        if (!BpmnModelUtil.instanceofUserTaskOnly(task.getCategory())) {
            return; // 不是用户任务直接return
        }
        final List<DecisionOption> options = userTask.getDecisionOptions();
        if (options == null || options.isEmpty()) {
            return;
        }
        // Collects the decision option numbers. For example, options "agree" and "reject" give the
        // filter operation in ("agree","reject").
        final List<String> operations = new ArrayList<>(options.size());
        for (DecisionOption dp : options) {
            operations.add(dp.getNumber());
        }
        logger.info(String.format("judge operation exist [%s] ", userTask.getNumber()));
        final ProcessEngineConfigurationImpl processEngineConfiguration = commandContext.getProcessEngineConfiguration();
        // The lookup is deferred until the current command context closes. It then runs as a
        // separate command in a new transaction, so its updates are separate from the outer
        // transaction.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("") {

            @Override
            public void closed(CommandContext commandContext) {
                CommandConfig commandConfig = processEngineConfiguration.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                processEngineConfiguration.getCommandExecutor().execute(commandConfig, new Command<Void>() {
                    @Override
                    public Void execute(CommandContext commandContext) {
                        // Matches jobs of type "address-process-event" for this business key and
                        // entity whose operation is one of this node's options and that are still
                        // exclusive.
                        QFilter pkf = new QFilter("businessKey", "=", task.getBusinessKey());
                        QFilter enf = new QFilter("entityNumber", "=", userTask.getEntityNumber());
                        QFilter jtf = new QFilter("jobHandlerType", "=", "address-process-event");
                        QFilter opf = new QFilter("operation", "in", operations);
                        QFilter exf = new QFilter("exclusive", "=", true);// 作为排它判断
                        JobEntityManager jobManager = commandContext.getJobEntityManager();
                        List<JobEntity> jobs = jobManager.findByQueryFilters(new QFilter[] {pkf, enf, jtf, opf, exf});
                        JobEntity firstJob = null;
                        // The first job found is reset to CREATED with the workflow source. Every
                        // job found is made non-exclusive and updated. With three jobs, all three
                        // lose exclusivity but only the first is sent.
                        for (JobEntity job : jobs) {
                            if (firstJob == null) {
                                job.setState(JobStateEnum.CREATED.getNumber());
                                job.setSource(JobHandleStrategyFactory.getWFSource());
                                firstJob = job;
                            }
                            job.setExclusive(false);// 设置为非排他job
                            jobManager.update(job);
                            UserTaskActivityBehavior.this.logger.info(String.format("find address job [%s],job[%s] ", userTask.getNumber(), job.getId()));
                        }
                        final JobEntity jobToSend = firstJob;
                        if (!jobs.isEmpty() && jobToSend != null) {

                            // Sending waits for the inner command to close, after the job updates
                            // have been issued.
                            commandContext.addCloseListener(new DefaultCommandContextCloseListener("") {

                                @Override
                                public void closed(CommandContext commandContext) {
                                    // job直接放入mq
                                    JobUtil.sendJobToMQ(jobToSend);
                                    UserTaskActivityBehavior.this.logger.info(String.format("send address job to mq [%s],job[%s] ", userTask.getNumber(), jobs.size()));
                                }
                            });
                        } else {
                            UserTaskActivityBehavior.this.logger.info(String.format("not found address job for [%s] ", userTask.getNumber()));
                        }
                        return null;
                    }
                });
            }
        });

    }

    /**
     * Hook called just before the task is inserted in the normal branch. It does nothing here.
     */
    protected void setTaskOtherProperties(TaskEntity task, ExecutionEntity execution) {}

    /**
     * The decision, including the reason and the first-node flag, comes entirely from
     * DynamicFlowUtil.isSkipTask for this node and task.
     */
    public SkipInfo getSkipInfo(TaskEntity task, ExecutionEntity execution) {
        return DynamicFlowUtil.isSkipTask(userTask, task, execution);
    }

    /**
     * Fails with taskRepeated naming the first non-deleted task on this execution. Deleted tasks
     * are ignored, so a re-entry after completion passes.
     */
    protected void isTaskRepeated(DelegateExecution execution, TaskEntityManager taskEntityManager) {
        List<TaskEntity> taskEntities = taskEntityManager.findTasksByExecutionId(execution.getId());

        for (TaskEntity taskEntity : taskEntities) {
            if (!taskEntity.isDeleted()) {
                throw new WFTaskException(WFErrorCode.taskRepeated(), taskEntity.getName(), taskEntity.getId());
            }
        }
    }

    /**
     * Leaves only when every task on this execution is deleted. Otherwise it throws taskUnFinished
     * with the node name and the open task id.
     */
    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        CommandContext commandContext = Context.getCommandContext();
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();

        // 判断该执行流下任务是否完成
        List<TaskEntity> taskEntities = taskEntityManager.findTasksByExecutionId(execution.getId());
        for (TaskEntity taskEntity : taskEntities) {
            if (!taskEntity.isDeleted()) {
                throw new WFTaskException(WFErrorCode.taskUnFinished(), userTask.getName(), taskEntity.getId());
            }

        }

        leave(execution);
    }

    /**
     * Users are calculated for the instance and the current activity, with the last argument true.
     * The call runs inside a WF_PARTICIPANT trace span tagged with definition id, business key and
     * activity id. The span is closed by try-with-resources even when the calculation throws.
     */
    @SuppressWarnings("unchecked")
    protected List<Long> handleParticipants(ParticipatantModel participant, String businessKey, ParticipantCalculator participantCalculator,
        DelegateExecution execution) {

        try (TraceSpan handleParticipants = Tracer.create("WF_PARTICIPANT",
            WfTracerHelper.wrapTagValue("handleParticipants", String.valueOf(execution.getProcessDefinitionId()), businessKey,
                execution.getCurrentActivityId()))) {
            return participantCalculator.getUserIds(execution.getProcessInstanceId(), execution.getCurrentActivityId(), businessKey, execution,
                true);
        }
    }

    /**
     * The task is already set as the execution's current task on return. execute sets it again
     * right after.
     */
    public TaskEntity buildTaskEntity(DelegateExecution execution) {
        TaskEntity task = TaskBehaviorUtil.buildTaskEntity(execution, userTask);
        // 设置当前活动执行器的当前任务为任务
        ((ExecutionEntity)execution).setCurrentTask(task);
        return task;
    }

    /**
     * 只针对用户任务且非首节点生效，按委托关系处理任务参与人
     *
     * @param task 当前任务
     * @param nodeParticipantIds 当前节点参与人
     */
    private void taskDelegateForUserTask(TaskEntity task, List<Long> nodeParticipantIds) {
        // 委托生效
        if ("UserTask".equals(userTask.getType()) && !BpmnModelUtil.isFirstNodeByModel(userTask)) {
            // Delegation applies only to "UserTask" nodes that are not the model's first node. The
            // task's participants are adjusted from the given list.
            TaskBehaviorUtil.taskDelegate(task, nodeParticipantIds, null);
        }
    }

    protected void planToDoJob(CommandContext commandContext, Long taskId, DelegateExecution execution) {
        // When the to-do is refused, only a log line records it. The task itself is still created.
        if (canCreateTodo(commandContext, String.valueOf(taskId), execution)) {
            // 生成代办
            commandContext.getMessageService().createToDo(taskId);
        } else {
            logger.info(String.format("cannot send todo msg for task[%s]", taskId));
        }
    }

    /**
     * 是否发送任务到代办中心
     */
    protected boolean canCreateTodo(CommandContext commandContext, String taskId, DelegateExecution execution) {
        // Refuses when the model disables to-do sending or hides the task in the center. The
        // command context, task id and execution are not consulted in this implementation.
        if (!userTask.isAllowSendTodo() || userTask.isHideTaskInCenter()) {
            return false;
        }
        return true;
    }

    /**
     * 触发时机与抄送配置一致时，计划自动抄送job
     */
    protected void planAutoCirculateJob(CommandContext commandContext, DelegateExecution execution, Long taskId, String trigger) {
        // 是否允许抄送
        boolean allowCirculate = false;
        // A null model sets allowCirculate true, but the check below also needs a non-null model.
        // A null model therefore never schedules a job. A job is scheduled only when
        // circulateWhenMatch is set and the configured trigger equals the given one, for example
        // "start" against "start".
        CirculateModel circulateModel = userTask.getCirculateModel();
        if (circulateModel != null) {
            allowCirculate = circulateModel.isCirculateWhenMatch();
        } else {
            allowCirculate = true;
        }
        if (allowCirculate && circulateModel != null && circulateModel.getCirculate() != null
            && circulateModel.getCirculate().getTrigger() != null && StringUtils.equals(trigger, circulateModel.getCirculate().getTrigger())) {
            JobEntity circulateJob = commandContext.getJobManager().createCirculateJob((ExecutionEntity)execution, taskId);
            commandContext.getJobManager().scheduleAsyncJob(circulateJob);
        }
    }

}
