/*
 * Converts the business bill behind an execution into downstream target bills and moves the
 * process on for each of them. run asks the command context's bill conversion calculator for a
 * result, rethrows any failure it reports, and stops when the result says to block. It may also
 * plan a plain continuation of the current execution. convertExecutionAndContinue then creates,
 * for each new target bill, a bill execution with a child positioned at the current element,
 * records conversion and circulate relations, and plans continuation on each child. Finally
 * completedTask either closes the original executions' tasks or marks them as converting, using
 * the incoming sequence flow to decide.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBotpCalcExecption;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 转换单据&继续流转(异步执行)
 */
public class ExecutionConvertOperation extends AbstractOperation {

    protected static Log logger = LogFactory.getLog(ExecutionConvertOperation.class);
    public static final String CONVERSION_SCENE_DOWNBILLCOMING = "downBillComing";// 转单类型 流程服务回流

    /**
     * 转单目标单据
     */
    private Map<String, Set<String>> targetBills = new HashMap<>();
    /**
     * 目标单据流程变量
     */
    private Map<String, Object> variables = new HashMap<>();
    /**
     * Id of the sequence flow the execution arrived by, set only through the second constructor.
     * When null, run passes a null flow to the calculator and getIncomingFlow later derives the
     * flow from history.
     */
    private String incomingFlow;

    /**
     * Seeds targetBills with one entity number mapped to a set copy of the keys, so duplicate keys
     * collapse. A null variables map leaves the empty default in place.
     */
    public ExecutionConvertOperation(CommandContext commandContext, ExecutionEntity execution, String tagentityNumber,
        Collection<String> businesskeys, Map<String, Object> variables) {
        super(commandContext, execution);
        targetBills.put(tagentityNumber, new HashSet<>(businesskeys));
        if (variables != null) {
            this.variables = variables;
        }
    }

    /**
     * Leaves targetBills and variables empty, so the target bills can only come from the
     * calculator result.
     */
    public ExecutionConvertOperation(CommandContext commandContext, ExecutionEntity execution, String incomingFlow) {
        super(commandContext, execution);
        this.incomingFlow = incomingFlow;
    }

    /**
     * 1.进行单据转换
     * 2.为每一个转后单据创建执行流
     * 3.为每一个执行流设置当前节点 并继续流向后续任务
     * 4.转换前执行流完成任务
     */
    @Override
    public void run() {
        FlowElement currentFlowElement = getCurrentFlowElement(execution);
        if (currentFlowElement == null) {
            throw new WFException(WFErrorCode.engineError(),
                "has not current element when execute asyncExecutionConvertOperation! ");
        }

        try (TraceSpan tracer =
            Tracer.create("WF_PROCESSFLOW", WfTracerHelper.wrapTagValue("AsyncExecutionConvertOperation",
                currentFlowElement.getId()))) {
            logger.info(String.format("AsyncExecutionConvertOperation[%s],execution[%s]", currentFlowElement.getId(),
                execution.getId()));

            // 如果指定有进入流
            SequenceFlow inFlow = null;
            // The incoming flow id is resolved against the execution's process definition and
            // instance.
            if (incomingFlow != null) {
                inFlow = (SequenceFlow)ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(),
                    execution.getProcessInstanceId(), incomingFlow);
            }
            // 该集合用于执行转换后并继续后续流向，然后关闭当前转换前正在执行的执行流
            Collection<ExecutionEntity> originalExecutions = new ArrayList<ExecutionEntity>(1);
            // By default only the current execution counts as original; the calculator result may
            // replace this collection further down.
            originalExecutions.add(execution);

            BillCalculatorResult result =
                commandContext.getBillConversionCalculator().execute(execution, inFlow, variables);
            logger.info(result.getLogInfo());
            // A WFBotpCalcExecption is rethrown unchanged. Any other exception is wrapped together
            // with the execution, the result and the incoming flow's target element, which is null
            // when no incoming flow was given.
            if (result.getException() != null) {
                Exception e = result.getException();
                if (e instanceof WFBotpCalcExecption) {
                    throw (WFBotpCalcExecption)e;
                }

                throw ExceptionUtil.createBillCalcExeption(e, execution, result,
                    (inFlow == null ? null : inFlow.getTargetFlowElement()));
            }

            // 如果需要阻塞执行流,则什么都不做，直接返回，该流程不执行任何动作(包括节点转单)
            if (BillCalculatorResult.isBlocking(result)) {
                return;
            }

            // On a native continue, the current execution is planned to continue. If the result
            // also carries target bills, conversion still proceeds, so both the original execution
            // and the new executions move on.
            if (BillCalculatorResult.isNativeContinue(result)) {
                Context.getAgenda().planContinueProcessOperation(execution);
                if (result.getTargetBills().isEmpty())
                    return;
            }

            // The result's target bills replace the ones seeded by the constructor only when the
            // result has some; otherwise the constructor's bills are converted.
            if (!result.getTargetBills().isEmpty()) {
                targetBills = result.getTargetBills();
            }
            // A null or empty original-execution list from the result keeps the default of the
            // current execution alone.
            if (result.getOriginalExecutions() != null && !result.getOriginalExecutions().isEmpty()) {
                originalExecutions = result.getOriginalExecutions();
            }
            convertExecutionAndContinue(inFlow, originalExecutions, result.getConversionType(),
                result.getTargetBillsOperation());
        }
    }

    /**
     * 转换执行流，并继续执行
     * 
     * @param convertType 转单类型 正常转单还是流程服务回流
     */
    private void convertExecutionAndContinue(SequenceFlow inFlow, Collection<ExecutionEntity> originalExecutions,
        String convertType, Map<String, String> targetBillOperations) {
        // 1.取单据执行流
        ExecutionEntity billExecution =
            execution.getParentId() != null ? execution.getParent() : execution;
        // With no target bills, the current execution just continues, and no original task is
        // closed.
        if (targetBills.isEmpty()) {
            // 没有转单,继续进行主流程后续行为
            Context.getAgenda().planContinueProcessOperation(execution);
        } else {
            // New bill executions are created under the parent of the current bill execution,
            // which makes them its siblings; the parent is billExecution itself when it has no
            // parent.
            ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
            // 2.为不同的目标单据创建执行流，并进行业务对象设置，继续进行执行
            ExecutionEntity parent = billExecution.getParentId() != null ? billExecution.getParent()
                : billExecution;
            // The new executions record the source element id of the current historic activity
            // instance, unless that instance is itself a sequence flow, in which case its own id
            // is used.
            HistoricActivityInstanceEntity currentActInst = commandContext.getHistoricActivityInstanceEntityManager()
                .findById(execution.getCurrentActInstId());
            Long currentActInstId = currentActInst.getSourceElementId();
            if ("SequenceFlow".equals(currentActInst.getActivityType())) {
                currentActInstId = currentActInst.getId();
            }
            // 在循环外一次性查出当前流程下所有的单据执行流
            Map<String, Boolean> execs = executionMgr.findAllBillExecution(execution.getProcessInstanceId());
            for (Map.Entry<String, Set<String>> entry : targetBills.entrySet()) {
                String tagEntityNumber = entry.getKey();
                for (String tagPk : entry.getValue()) {
                    // The lookup key is the entity number followed directly by the primary key,
                    // e.g. entity "ab" with key "c1" gives "abc1". Bills already present in the
                    // map, which is loaded before the loop, are skipped.
                    if (execs.get(String.format("%s%s", tagEntityNumber, tagPk)) != null) {// 已经生成过执行流
                        continue;
                    }

                    ExecutionEntity anotherbillExecution = executionMgr.createChildExecution(parent);
                    anotherbillExecution.setEntityNumber(tagEntityNumber);
                    anotherbillExecution.setBusinessKey(tagPk);
                    anotherbillExecution.setBillNo(TaskBehaviorUtil.getTaskBillNo(tagEntityNumber, String.valueOf(tagPk)));
                    // 设置单据类型\单据名称
                    Map<String, Object> entityProperties = WfUtils.getEntityProperties(tagEntityNumber, String.valueOf(tagPk));
                    // Bill type and entity name are copied only when the entity properties contain
                    // non-empty values for them.
                    if (!entityProperties.isEmpty()){
                        String billType = (String) entityProperties.get("billType");
                        if (WfUtils.isNotEmpty(billType)){
                            anotherbillExecution.setBillType(billType);
                        }
                        ILocaleString entityName = (LocaleString)entityProperties.get("entityName");
                        if (WfUtils.isNotEmpty(entityName)){
                            anotherbillExecution.setEntraBillName(entityName);
                        }
                    }
                    anotherbillExecution.setCurrentActInstId(currentActInstId);
                    anotherbillExecution.setBillExecution(Boolean.TRUE);
                    anotherbillExecution.setCurrentFlowElement(execution.getCurrentFlowElement());
                    anotherbillExecution.setActivityId(execution.getCurrentFlowElement().getId());
                    // The conversion record links every original execution to this new bill
                    // execution under the given conversion type.
                    commandContext.getExeConversionEntityManager().recordExeConversionEntity(originalExecutions,
                        anotherbillExecution, convertType);
                    // 在单据执行流下再创建一个子执行流
                    ExecutionEntity anotherExecution = executionMgr.createChildExecution(anotherbillExecution);
                    anotherExecution.setActivityName(execution.getActivityName());
                    // The child gets a local flag named after the current element, e.g. element id
                    // "UserTask1" gives the key "conversionTask.UserTask1" set to true.
                    String stateKey = String.format("%s.%s", "conversionTask",
                            getCurrentFlowElement(execution).getId());
                    anotherExecution.setVariableLocal(stateKey, true);

                    // 目标单据中设置操作
                    String operation = variables != null && variables.get("_operation_") != null
                            ? (String) variables.get("_operation_") : targetBillOperations.get(tagPk);
                    if (WfUtils.isNotEmpty(operation)) {
                        anotherbillExecution.setVariableLocal("_operation_", operation);
                    }
					FlowElement currentElement = execution.getCurrentFlowElement();
                    anotherExecution.setCurrentFlowElement(currentElement);
                    commandContext.getCirculateRelationEntityManager().recordCirculateRelationShip(anotherExecution,
                        currentElement);
					// 添加本地变量记录目标实体，让流程元素执行行为时，操作正确单据
                    if (currentElement instanceof IEntitySupport
                            && ((IEntitySupport)currentElement).getEntityNumber() != null &&
                            !tagEntityNumber.equalsIgnoreCase(((IEntitySupport)currentElement).getEntityNumber()))
                    {
						anotherExecution.setVariableLocal("bizTargetEntity", tagEntityNumber);
					}

					// Each new child execution is planned to continue from the current element.
					Context.getAgenda().planContinueProcessOperation(anotherExecution);
                }
            }

            // Runs once after all targets are handled; when no incoming flow was given, it is read
            // from activity history before the original tasks are closed.
            inFlow = inFlow == null ? getIncomingFlow() : inFlow;
            // 3.关闭原执行流上的当前任务
            completedTask(inFlow, originalExecutions);
        }
    }

    /**
     * Finds the flow that led to the current activity. If the current historic instance is a
     * sequence flow, its activity id is the flow id; otherwise the flow comes from the instance's
     * source element. A missing source record raises an engine error.
     */
    private SequenceFlow getIncomingFlow() {
        HistoricActivityInstanceEntityManager hiActMgr = commandContext.getHistoricActivityInstanceEntityManager();
        // 获取本次到达节点的路径流
        HistoricActivityInstanceEntity currentActInst = hiActMgr.findById(execution.getCurrentActInstId());
        String flowId;
        if ("SequenceFlow".equals(currentActInst.getActivityType())) {
            flowId = currentActInst.getActivityId();
        } else {
            HistoricActivityInstanceEntity sequence = hiActMgr.findById(currentActInst.getSourceElementId());
            if (sequence == null) {
                throw new WFException(WFErrorCode.engineError(), "");
            }
            flowId = sequence.getActivityId();
        }
        SequenceFlow inFlow = (SequenceFlow)ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(),
            execution.getProcessInstanceId(), flowId);
        return inFlow;
    }

    /**
     * 关闭原执行流上可以关闭的任务
     */
    private void completedTask(SequenceFlow inFlow, Collection<ExecutionEntity> originalExecutions) {
        // For an execution with a live task, one not loaded from history, canCloseTask decides
        // between marking the task "converting" and completing it without continuing the process.
        for (ExecutionEntity e : originalExecutions) {
            TaskEntity task = e.getCurrentTask();
            if (task != null && !task.isFromHistory()) {

                // 判定是否可以关闭，不可关闭时标记为转换中
                if (!BizFlowUtil.canCloseTask(task, inFlow)) {
                    task.setHandleState("converting");
                    commandContext.getTaskEntityManager().update(task);
                } else {
                    updateCirculateRelationState(e);
                    BizFlowUtil.completeBillTaskNotContinue(commandContext, e, task);
                }

            } else {
                // For an execution without a live task, if closable, its children are deleted and
                // both it and its parent are deactivated.
                if (BizFlowUtil.canCloseTask(e, inFlow)) {
                    commandContext.getExecutionEntityManager().deleteChildrenExecutions(e.getId());
                    e.setActive(false);
                    e.getParent().setActive(false);
                    updateCirculateRelationState(e);
                }
            }
        }
    }

    /**
     * Marks as complete every circulate relation whose business key matches the execution's,
     * regardless of which execution created the relation.
     */
    private void updateCirculateRelationState(ExecutionEntity e) {
        CirculateRelationEntityManager entityManager = commandContext.getCirculateRelationEntityManager();
        List<CirculateRelationEntity> entities = entityManager
            .findByQueryFilters(new QFilter[] {new QFilter("businesskey", "=", e.getBusinessKey())});
        if (entities.isEmpty())
            return;
        for (CirculateRelationEntity entity : entities) {
            entity.setStatus("complete");
            entityManager.update(entity);
        }
    }

}
