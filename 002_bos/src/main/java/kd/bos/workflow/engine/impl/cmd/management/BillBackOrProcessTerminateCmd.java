/*
 * Handles an exception raised on one bill branch of a workflow process instance by either
 * abandoning the process or ending that branch and rolling work back to the source branches.
 * execute scans the instance's executions to find the execution under the bill execution and to
 * learn whether any other bill execution exists, then looks up conversion records by the bill's
 * entity number and business key; no records means a source branch, records mean a target branch.
 * endCurrentTask ends the current node and closes its history through makeEndActInst, and
 * recoverSourceTask reactivates source branches, restoring tasks from history or building new ones
 * in createConvertTask. A finally block in execute clears the per-business cache entry whether the
 * work succeeds or fails.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 工作流引擎接口：处理单据退回或流程终止
 *
 */
public class BillBackOrProcessTerminateCmd implements Command<Void> {

    protected static Log logger = LogFactory.getLog(BillBackOrProcessTerminateCmd.class);
    // 流程终止场景下，要终止单据中的异常处理分支
    public static final String SCENE_TERMINATE = "terminate";
    public static final String SCENE_BILLEXCEPTION = "billException";
    /**
     * Bill branch execution where the exception arose; its process instance id, id, entity number
     * and business key key every lookup in this command.
     */
    private ExecutionEntity billExecution;
    /**
     * Reason handed to each AbandonProcessCmd started here.
     */
    private ILocaleString cause;
    /**
     * Only compared with SCENE_TERMINATE; null from the two-argument constructor or any other
     * value takes the non-terminate paths.
     */
    private String scene;

    /**
     * Leaves scene null, so a target-branch exception is always handled by ending the branch and
     * recovering sources, never by terminating the process.
     */
    public BillBackOrProcessTerminateCmd(ExecutionEntity billExecution, ILocaleString cause) {
        this.billExecution = billExecution;
        this.cause = cause;
    }

    public BillBackOrProcessTerminateCmd(ExecutionEntity billExecution, ILocaleString cause, String scene) {
        this.billExecution = billExecution;
        this.cause = cause;
        this.scene = scene;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        try {
            Long procinstId = billExecution.getProcessInstanceId();
            Long currentBillExeId = billExecution.getId();
            logger.info(String.format("执行单据例外，procInstid[%s], billExecutionId[%s]", procinstId, currentBillExeId));
            ExeConversionEntityManager exeConversionMgr = commandContext.getExeConversionEntityManager();
            ExecutionEntityManager executionMgr = commandContext
                .getExecutionEntityManager();
            // Stays true only while no other bill execution is found, i.e. this bill is the last
            // one in the instance.
            boolean isAbandonProcess = true;// 是否抛弃主流程
            List<ExecutionEntity> executions = executionMgr.findChildExecutionsByProcessInstanceId(procinstId);
            ExecutionEntity executeExecution = null;
            // The process instance root is skipped before its parent id is read; if several
            // executions hang under the bill execution, the last one seen is kept.
            for (ExecutionEntity e : executions) {
                if (e.getId().equals(procinstId)) {
                    continue;
                }
                if (e.getParentId().equals(currentBillExeId)) {
                    executeExecution = e;
                }
                if (e.isBillExecution() && !e.getId().equals(currentBillExeId)) {
                    isAbandonProcess = false;
                }
            }
            // Conversion records of this bill; their presence decides the branch below, and the
            // first record's activity id is used later as the conversion node.
            List<ExeConversionEntity> conversions =
                exeConversionMgr.getSourceExeConversionEntities(procinstId, billExecution.getEntityNumber(),
                    billExecution.getBusinessKey());
            // Source branch: when no execution sits under the bill execution nothing is ended
            // here, and only the finally cleanup runs.
            if (conversions.isEmpty()) {// 源分支异常，进行流程终止或结束当前分支
                if (executeExecution != null) {
                    if (isAbandonProcess) {// 最后一个源单的例外，流程终止
                        // A suspended call activity is replaced by its child execution carrying
                        // the same business key, so the abandon acts on that subprocess
                        // multi-instance rather than the parent node; no match throws.
                        if (!executeExecution.isActive() && executeExecution.getCurrentFlowElement() instanceof CallActivity) {
                            // 挂起的是调用子流程节点
                            Long executeExecutionId = executeExecution.getId();
                            List<ExecutionEntity> subExes = executionMgr.findChildExecutionsByParentExecutionId(executeExecutionId);
                            ExecutionEntity callActivitySubExe = null;
                            for (ExecutionEntity se : subExes) {
                                if (se.getBusinessKey().equals(billExecution.getBusinessKey())) {
                                    callActivitySubExe = se;
                                    break;
                                }
                            }
                            if (callActivitySubExe == null) {
                                throw new WFException(WFErrorCode.billExceptionError(), String.format(
                                    ResManager.loadKDString("找不到节点%s执行实例%s的子流程多实例", "BillBackOrProcessTerminateCmd_2",
                                        "bos-wf-engine", new Object[0]),
                                    executeExecution.getActivityId(), executeExecutionId));
                            }
                            executeExecution = callActivitySubExe;
                        }
                        logger.info(String.format("终止流程，执行实例%s", executeExecution.getId()));
                        // Same abort reason code as every other abandon in this command, so
                        // history and listeners see one consistent cause.
                        new AbandonProcessCmd(cause, "billExcepAbort", null, executeExecution).execute(commandContext);
                        // Circulation relations of the whole process instance are removed only
                        // once the bill itself no longer exists.
                        if (!WfUtils.exist(billExecution.getEntityNumber(), billExecution.getBusinessKey())) {
                            // 单据已不存在时删除流转关系
                            commandContext.getCirculateRelationEntityManager().deleteByFilters(
                                new QFilter[] {new QFilter("procinstid", "=", procinstId)});
                        }
                    } else {
                        logger.info(String.format("结束当前分支，执行实例%s", executeExecution.getId()));
                        // errorAtCovertNode is false here, so the current task, its to-dos, jobs,
                        // timer jobs and event subscriptions are all removed.
                        endCurrentTask(commandContext, procinstId, executeExecution, false, conversions);// 结束当前节点处理和任务
                    }
                }
            } else {// 目标分支异常
                // Terminate scene on the last bill abandons the whole process even though this
                // bill was produced by a conversion.
                if (SCENE_TERMINATE.equals(scene) && isAbandonProcess && executeExecution != null) {// 单据异常点处理“流程终止”直接终止流程
                    logger.info(String.format("终止流程，执行实例%s", executeExecution.getId()));
                    new AbandonProcessCmd(cause, "billExcepAbort", null, executeExecution).execute(commandContext);
                    if (!WfUtils.exist(billExecution.getEntityNumber(), billExecution.getBusinessKey())) {
                        // 单据已不存在时删除流转关系
                        commandContext.getCirculateRelationEntityManager().deleteByFilters(
                            new QFilter[] {new QFilter("procinstid", "=", procinstId)});
                    }
                } else {
                    // The node where the source bill was converted into this one; if the branch is
                    // still on that node, the task and jobs there must be kept.
                    String sourceBillConvertNodeId = conversions.get(0).getActivityId();
                    executeExecution = executionMgr.findExecuteExecutionByBillExecutionIdAndPk(currentBillExeId,
                            billExecution.getBusinessKey());
                    // Without an execution or a current flow element the branch cannot be ended,
                    // so the command fails with the bill's business key in the message.
                    if (executeExecution == null || executeExecution.getCurrentFlowElement() == null) {
                        throw new WFException(WFErrorCode.billExceptionError(), String.format(
                                ResManager.loadKDString("数据错误，没有businesskey为%s的执行实例", "BillBackOrProcessTerminateCmd_1",
                                        "bos-wf-engine", new Object[0]),
                                billExecution.getBusinessKey()));
                    }

                    boolean errorAtCovertNode = sourceBillConvertNodeId.equals(executeExecution.getCurrentActivityId());// 是否是转换节点
                    endCurrentTask(commandContext, procinstId, executeExecution, errorAtCovertNode, conversions);// 结束当前节点处理和任务
                    // Listeners fire after the branch has been ended, so they observe the
                    // already-cancelled state.
                    if (SCENE_TERMINATE.equals(scene)) {
                        // 触发单据流程终止事件
                        executeBillExecutionTerminateListeners(commandContext, "billterminate");
                    }
                    // Only sources whose target bill is gone get their tasks back; e.g. two
                    // conversions, one target deleted and one still present, yields one source
                    // execution id and a log line for the other.
                    Set<Long> srcExecutionIds = new HashSet<>(conversions.size());
                    for (ExeConversionEntity c : conversions) {
                        if (!WfUtils.exist(c.getTagEntityNumber(), c.getTagBusinesskey())) {
                            srcExecutionIds.add(c.getSrcExecutionId());
                        } else {
                            logger.info(String.format("目标单entityEntity[%s]pk[%s]还存在，不生成代办任务。",
                                c.getTagEntityNumber(), c.getTagBusinesskey()));
                        }
                    }
                    logger.info(String.format("节点回溯，目标实例%s", WfUtils.listToString(srcExecutionIds, ",")));
                    if (!srcExecutionIds.isEmpty()) {
                        // Skipped when every target still exists, leaving source branches
                        // inactive.
                        recoverSourceTask(commandContext, procinstId, executionMgr, srcExecutionIds);// 恢复或生成源分支任务
                    }
                    // Refreshes the node name so it reflects the bill number after the rollback.
                    BPMNUtil.updateActivityName(billExecution);// 更新节点名称含单据号

                }
            }
        } catch (Exception e) {
            logger.info(String.format("BillBackOrProcessTerminate error %s", WfUtils.getExceptionStacktrace(e)));
            throw e;
        } finally {
            // Runs on success and failure so a stale executing-job cache entry for this bill
            // cannot block later handling.
            WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(billExecution.getBusinessKey(), billExecution.getEntityNumber());// 例外结束后移除缓存
        }
        return null;
    }

    /**
     * Ends the node the execution sits on: abandons any subprocess, deletes the runtime task and
     * to-dos, removes or deactivates executions, closes the history record and clears jobs.
     * Expects the execution to have a current flow element.
     */
    private void endCurrentTask(CommandContext commandContext, Long procinstId, ExecutionEntity executeExecution,
        boolean errorAtCovertNode, List<ExeConversionEntity> conversions) {
        ExeConversionEntityManager exeConversionMgr =
            commandContext.getExeConversionEntityManager();
        ExecutionEntityManager executionMgr =
            commandContext.getExecutionEntityManager();
        FlowElement currentNode = executeExecution.getCurrentFlowElement();
        String currentNodeId = currentNode.getId();
        Long currentExeId = executeExecution.getId();
        logger.info(String.format("结束当前节点%s，executeExecution=%s", currentNodeId, currentExeId));
        // Call activity: finds the child execution with this bill's business key, then the
        // subprocess instance it started, and abandons that subprocess; either lookup failing
        // throws.
        if (currentNode instanceof CallActivity) {
            List<ExecutionEntity> multiProcessExes =
                executionMgr.findChildExecutionsByParentExecutionId(currentExeId);
            if (multiProcessExes.isEmpty()) {
                throw new WFException(WFErrorCode.billExceptionError(),
                    String.format(
                        ResManager.loadKDString("找不到节点%s执行实例%s的子流程多实例",
                            "BillBackOrProcessTerminateCmd_2",
                            "bos-wf-engine", new Object[0]),
                        currentNode.getId(), currentExeId));
            }
            Long subParentExecutionId = null;
            for (ExecutionEntity e : multiProcessExes) {
                if (e.getBusinessKey().equals(billExecution.getBusinessKey())) {
                    subParentExecutionId = e.getId();
                    break;
                }
            }
            ExecutionEntity subProcessInst = null;
            if (subParentExecutionId == null || (subProcessInst =
                executionMgr.findSubProcessInstanceBySuperExecutionId(subParentExecutionId)) == null) {
                throw new WFException(WFErrorCode.billExceptionError(),
                    String.format(
                        ResManager.loadKDString("找不到节点%s执行实例%s的子流程多实例",
                            "BillBackOrProcessTerminateCmd_2",
                            "bos-wf-engine", new Object[0]),
                        currentNode.getId(), currentExeId));
            }
            logger.info(String.format("终止子流程%s", subProcessInst.getProcessInstanceId()));
            new AbandonProcessCmd(subProcessInst.getProcessInstanceId(), cause, "billExcepAbort")
                .execute(commandContext);
            // 异常延后处理
            executeExecution.setVariableLocal("billExceptionDelayHandle", currentNodeId);
        } else {
            // User tasks may have started a subprocess, which is abandoned and marked for delayed
            // handling in the same way as a call activity.
            if (BpmnModelUtil.instanceofUserTask(currentNode.getType())) {// 人工任务考虑子流程
                ExecutionEntity subProcessExe =
                    executionMgr.findSubProcessInstanceBySuperExecutionId(currentExeId);
                if (subProcessExe != null) {
                    logger.info(String.format("终止单据子流程%s", subProcessExe.getProcessInstanceId()));
                    new AbandonProcessCmd(subProcessExe.getProcessInstanceId(), cause, "billExcepAbort")
                        .execute(commandContext);
                    // 异常延后处理
                    executeExecution.setVariableLocal("billExceptionDelayHandle", currentNodeId);
                }
                Long taskId = executeExecution.getCurrentTaskId();
                // At the conversion node, or with no current task id, the task is kept and only a
                // log line is written.
                if (!errorAtCovertNode && WfUtils.isNotEmpty(taskId)) {
                    logger.info(String.format("删除任务%s和代办", taskId));
                    // false keeps the task from being recorded as handled, since a to-do may have
                    // to be generated again.
                    commandContext.getTaskEntityManager().deleteTask(taskId, "billExcepAbort", false);// 因为需要生成代办，不能标志为已经理
                    // Runs after the task deletion and reads identity links by task id to find the
                    // users whose to-dos are removed.
                    deleteToDoMsg(commandContext, taskId);// 删除代办
                } else {
                    logger.info("这种情况一定要记录!");
                }
            }
        }
        // Conversions where this bill is the source; none means the bill has not been converted
        // further, so its records and executions can go.
        List<ExeConversionEntity> tarConversions =
            exeConversionMgr.findByQueryFilters(
                    new QFilter[] {new QFilter("procinstid", "=", procinstId)
                        .and("srcexecutionid", "=", billExecution.getId())});
        // Deletes this bill's conversion records, then its circulation relations if the bill is
        // gone, then both executions unless delayed handling was marked for this node.
        if (tarConversions.isEmpty()) {
            for (ExeConversionEntity e : conversions) {
                exeConversionMgr.delete(e);
                logger.info(String.format("删除转换记录原单%s-%s,目标单%s-%s", e.getSrcBusinesskey(),
                    e.getSrcEntityNumber(), e.getTagBusinesskey(), e.getTagEntityNumber()));
            }
            if (!WfUtils.exist(billExecution.getEntityNumber(), billExecution.getBusinessKey())) {
                commandContext.getCirculateRelationEntityManager().deleteByFilters(new QFilter[] {
                    new QFilter("businesskey", "=", billExecution.getBusinessKey())});
            }
            if (!currentNodeId.equals(executeExecution.getVariableLocal("billExceptionDelayHandle"))) {
                executionMgr.delete(executeExecution);
                executionMgr.delete(billExecution);
                logger.info("删除执行实例");
            }
        } else {
            // When the bill was itself converted onward, executions are only deactivated so a
            // later jump can still use them; a delay marker for this node leaves them as they are.
            if (!currentNodeId.equals(executeExecution.getVariableLocal("billExceptionDelayHandle"))) {
                executeExecution.setActive(false);// 标记为不活动，跳转时要用到
                billExecution.setActive(false);
            }
        }
        // The history record is closed in every case, and its execution and activity ids filter
        // the job cleanup below.
        HistoricActivityInstanceEntity currentActInst = makeEndActInst(commandContext, executeExecution);
        // At the conversion node jobs and subscriptions stay, since actions such as submitting or
        // withdrawing a custom task still depend on them.
        if (!errorAtCovertNode) {// 不是转换节点，才需要删除，转换节点保留，不能清理（比如：自定义任务提交，撤销任务）
            logger.info("删除job，timerjob，事件订阅");
            QFilter exeQf = new QFilter("executionId", "=", currentActInst.getExecutionId());
            QFilter actQf = new QFilter("elementId", "=", currentActInst.getActivityId());
            commandContext.getJobEntityManager().deleteByFilters(new QFilter[] {exeQf, actQf});
            commandContext.getTimerJobEntityManager().deleteByFilters(new QFilter[] {exeQf, actQf});
            commandContext.getEventSubscriptionEntityManager().deleteByFilters(new QFilter[] {
                new QFilter("processInstanceId", "=", procinstId).and("executionId", "=", currentExeId)
                    .and("activityId", "=", currentNodeId)});
        }
    }

    /**
     * Closes the execution's current historic activity instance as cancelled and saves it.
     * Duration is now minus creation time, e.g. created at 10:00:00.000 and ended at 10:00:05.250
     * gives 5250 ms.
     */
    private HistoricActivityInstanceEntity makeEndActInst(CommandContext commandContext,
        ExecutionEntity executeExecution) {
        HistoricActivityInstanceEntityManager actinstMgr =
            commandContext.getHistoricActivityInstanceEntityManager();
        // Looked up by the execution's current activity instance id; the result is used without a
        // null check.
        HistoricActivityInstanceEntity currentActInst = actinstMgr.findById(executeExecution.getCurrentActInstId());
        Date endTime = WfUtils.now();
        logger.info(String.format("结束活动实例%s", currentActInst.getId()));
        currentActInst.setEndTime(endTime);
        currentActInst.setDurationInMillis(endTime.getTime() - currentActInst.getCreateDate().getTime());
        ((HistoricActivityInstanceEntityImpl)currentActInst).calRealDuration();
        currentActInst.setExecutionType("cancel");
        actinstMgr.update(currentActInst);
        return currentActInst;
    }

    /**
     * 触发单据分支所在流程实例的执行监听。
     * 
     * @param commandContext 当前线程中的commandContext
     * @param eventType 触发的事件类型
     */
    protected void executeBillExecutionTerminateListeners(CommandContext commandContext, String eventType) {
        kd.bos.workflow.bpmn.model.Process process =
            ProcessDefinitionUtil.getProcess(billExecution.getProcessDefinitionId(), billExecution.getProcessInstanceId());
        commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
            .executeExecutionListeners(process, billExecution, eventType);

    }

    private void recoverSourceTask(CommandContext commandContext, Long procinstId,
        ExecutionEntityManager executionMgr, Set<Long> srcExecutionIds) {
        HistoricActivityInstanceEntityManager actinstMgr =
            commandContext.getHistoricActivityInstanceEntityManager();
        TaskEntityManager taskMgr = commandContext.getTaskEntityManager();
        // 获取流程实例下的所有执行实例（需要包括单据分支的，用此方法才可以）
        List<ExecutionEntity> executions = executionMgr.findChildExecutionsByProcessInstanceId(procinstId);
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcessByProcInstId(procinstId);
        for (ExecutionEntity e : executions) {
            if (srcExecutionIds.contains(e.getParentId())) {// 恢复这些单据分支
                // Only inactive branches are reactivated; active ones go straight to the task
                // step.
                if (!e.isActive()) {
                    e.setActive(true);
                    e.getParent().setActive(true);// 单据父执行实例也要恢复
                    executionMgr.update(e);
                    executionMgr.update(e.getParent());
                    logger.info(String.format("激活单据时%s,执行实例%s", e.getId(), e.getParentId()));
                    HistoricActivityInstanceEntity hiActInst =
                        actinstMgr.findById(e.getCurrentActInstId());
                    // If the branch stopped on a sequence flow, a new activity instance is created
                    // and set on both executions, and the old record points to it; otherwise the
                    // old record is reopened by clearing its end time, durations and target.
                    if (BpmnModelUtil.instanceofSequenceFlow(hiActInst.getActivityType())) {
                        HistoricActivityInstanceEntity newActInst = commandContext
                            .getHistoryManager().createHistoricActivityInstanceEntity(e);
                        Long newId = newActInst.getId();
                        e.setCurrentActInstId(newId);
                        e.getParent().setCurrentActInstId(newId);
                        hiActInst.setTargetElementId(newId);
                        actinstMgr.update(hiActInst);
                    } else {
                        hiActInst.setEndTime(null);
                        hiActInst.setDurationInMillis(0L);
                        hiActInst.setRealDurationInMillis(0L);
                        hiActInst.setTargetElementId(null);
                        actinstMgr.update(hiActInst);
                        logger.info(String.format("恢复活动实例%s=%s", hiActInst.getId(), hiActInst.getActivityId()));
                    }
                }
                String cActivityId = e.getActivityId();
                // Cast assumes the branch's current element is a bill task; another element type
                // throws ClassCastException.
                BillTask bt = (BillTask)process.getFlowElement(cActivityId);
                // A task id whose runtime task still exists is left alone; a missing one is
                // rebuilt from the historic task.
                if (WfUtils.isNotEmpty(e.getCurrentTaskId())) {// 任务已被删除时从历史任务恢复
                    if (taskMgr.findById(e.getCurrentTaskId()) == null) {
                        logger.info(String.format("恢复任务%s", e.getCurrentTaskId()));
                        HistoricTaskInstanceEntity historicTask = commandContext
                            .getHistoricTaskInstanceEntityManager().findById(e.getCurrentTaskId());
                        historicTask.setEndTime(null);
                        historicTask.setDurationInMillis(0L);
                        historicTask.setRealDurationInMillis(0L);
                        // Same unconverted state and manualpush type as a newly created conversion
                        // task.
                        historicTask.setHandleState("unConverted");
                        historicTask.setExecutionType("manualpush");// 有task就有必要标记为"manualpush"
                        TaskEntity task = taskMgr.recoverTask(historicTask);
                        // Assignee is cleared, leaving the restored task unassigned.
                        taskMgr.changeTaskAssignee(task, null, null);
                        // To-dos are replaced only when the bill task allows sending them.
                        if (bt.isAllowSendTodo()) {
                            commandContext.getMessageService().deleteDealToDoAndCreateToDo(task.getId());
                        }
                    }
                } else {
                    createConvertTask(commandContext, e, bt);
                }
            }
        }
    }

    /**
     * Builds at most one compensating unconverted task per business key and node, using a check, a
     * distributed lock and a recheck; an active cache entry also blocks creation.
     */
    private void createConvertTask(CommandContext commandContext, ExecutionEntity e, BillTask bt) {
        // Remains 0 unless a task is built.
        Long taskId = 0L;
        ParticipantCalculator participantCalculator =
            Context.getProcessEngineConfiguration().getParticipantCalculator();
        HistoricActivityInstanceEntityManager actinstMgr =
            commandContext.getHistoricActivityInstanceEntityManager();
        TaskEntityManager taskMgr = commandContext.getTaskEntityManager();
        String businesskey = e.getBusinessKey();
        String activityId = bt.getId();
        // Cheap check before locking; the same test is repeated under the lock because another
        // exception may have created the task meanwhile.
        boolean noConverteTask = taskMgr.findTaskIdByBusinessKeyAndNodeId(businesskey, activityId).isEmpty()
                && WfUtils.isEmpty(WfCacheHelper.getBillExceptionCreateTaskCache(businesskey));
        if (noConverteTask) {
            try {
                // Lock key holds only the business key, so concurrent exceptions on the same bill
                // serialize here; tryLock waits up to 60000 ms and logs on timeout.
                try (DLock lock =
                    DLock.create(String.format("wf/billExceptionCreateTask/%s", businesskey),
                        ResManager.loadKDString("创建补偿任务", "WfJobHandler_1", "bos-wf-engine", new Object[0]))
                        .fastMode()) {
                    if (lock.tryLock(60000L)) {
                        if (taskMgr.findTaskIdByBusinessKeyAndNodeId(businesskey, activityId).isEmpty()
                                && WfUtils
                                        .isEmpty(WfCacheHelper.getBillExceptionCreateTaskCache(businesskey))) {// 这一个节点上没有转换任务再生成“多个异常点只生成一个补偿任务”
                            taskId = ORM.create().genLongId("wf_task");
                            // Cache entry is written before the task is built, so a concurrent
                            // check sees it at once.
                            WfCacheHelper.putBillExceptionCreateTaskCache(businesskey, String.valueOf(taskId));
                            TaskEntity task = TaskBehaviorUtil.buildTaskEntity(e, bt);
                            task.setId(taskId);
                            String cbk = e.getBusinessKey();
                            List<Long> userIds =
                                participantCalculator.getUserIds(e.getProcessInstanceId(), activityId, cbk, e, true);
                            task.setSubject(TaskBehaviorUtil.getTaskSubject(bt, task, cbk, e.getEntityNumber()));
                            task.setExecutionType("manualpush");
                            task.setHandleState("unConverted");
                            // The task is inserted, linked to participants and announced only when
                            // the participant calculator returns users; otherwise the id is cached
                            // and logged without a task.
                            if (!userIds.isEmpty()) {
                                e.setCurrentTask(task);
                                taskMgr.insert(task, e);
                                e.setCurrentTaskId(taskId);
                                for (Long userId : userIds) {
                                    task.addUserIdentityLink(userId, "participant");
                                }
                                if (bt.isAllowSendTodo()) {
                                    // 创建代办
                                    commandContext.getMessageService().createToDo(taskId);
                                }
                                HistoricActivityInstanceEntity hiActInst =
                                    actinstMgr.findById(e.getCurrentActInstId());
                                // Links the branch's activity history to the new task id set on
                                // the execution above.
                                hiActInst.setTaskId(e.getCurrentTaskId());
                                actinstMgr.update(hiActInst);
                                commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                                    .executeAfterTaskListeners(task, "afterCreate");
                            }
                            logger.info(String.format("生成节点%s的任务%s，参与人%s", task.getTaskDefinitionKey(), task.getId(),
                                WfUtils.listToString(userIds, ",")));
                        } else {
                            logger.info(String.format("节点%s单据%s已经被其他例外生成了任务", activityId, businesskey));
                        }
                    } else {
                        logger.info(String.format("单据实例%s,目标单 %s 例外生成节点%s,原单%s任务时未获取到锁",
                            billExecution.getId(), billExecution.getBusinessKey(), activityId, businesskey));
                    }
                }
            } finally {
                // Registered whenever the outer check passed, even on lock timeout or exception;
                // the cache entry is removed when the command context closes, on success or
                // failure.
                commandContext.addCloseListener(new DefaultCommandContextCloseListener("createBillExceptionTask") {
                    @Override
                    public void closed(CommandContext commandContext) {
                        super.closed(commandContext);
                        WfCacheHelper.removeBillExceptionCreateTaskCache(businesskey);
                    }

                    @Override
                    public void closeFailure(CommandContext commandContext) {
                        super.closeFailure(commandContext);
                        WfCacheHelper.removeBillExceptionCreateTaskCache(businesskey);
                    }
                });
            }
         }
    }

    /**
     * Removes the to-dos of a task for every user with an identity link on it; an empty task id or
     * no linked users sends nothing.
     */
    private void deleteToDoMsg(CommandContext commandContext, Long taskId) {
        if (WfUtils.isEmpty(taskId)) {
            return;
        }
        List<IdentityLinkEntity> identityLinks =
            commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId);
        List<Long> userIds = new ArrayList<>(identityLinks.size());
        for (IdentityLinkEntity iden : identityLinks) {
            userIds.add(iden.getUserId());
        }
        if (!userIds.isEmpty()) {
            commandContext.getMessageService().deleteToDo(taskId, userIds);
        }
    }
}
