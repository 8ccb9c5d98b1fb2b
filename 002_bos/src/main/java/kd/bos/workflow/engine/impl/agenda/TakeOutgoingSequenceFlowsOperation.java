/*
 * Ends the execution's current flow element and moves the process on. The agenda runs it once an
 * element is done. A compensation activity only deletes its execution and closes compensation
 * handling. A flow node first gets its history closed: end times or path JSON on the per-user
 * activity records, end listeners and a completed event. Its child executions are then cleaned up,
 * and its outgoing flows are chosen from dynamic flags (terminate, jump, add-sign before, free
 * flow), skip expressions, conditions and the default flow. Fork/join counters and reject keys are
 * kept in process-instance variables through ForkJoinUtils. Finally the execution is reused for
 * the first chosen flow, and one child execution is created for each further flow.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.AdhocSubProcess;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.delegate.event.ActivitiActivityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.bpmn.helper.BoundaryCompensationHelper;
import kd.bos.workflow.engine.impl.bpmn.helper.SkipExpressionUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PathJson;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Operation that leaves the current flow element and continues the process.
 * 
 * For a flow node, the outgoing sequence flows whose conditions hold are taken
 * (the default sequence flow only when no other flow matches), dynamic jumps,
 * rejects, add-sign and free flows are applied, and one execution is planned
 * per selected sequence flow.
 */
public class TakeOutgoingSequenceFlowsOperation extends AbstractOperation {

    protected static Log logger = LogFactory.getLog(TakeOutgoingSequenceFlowsOperation.class);

    /**
     * When false, every outgoing flow without an enabled skip expression is taken whatever its
     * condition, including the default flow, and the default-flow fallback never runs.
     */
    protected boolean evaluateConditions;

    public TakeOutgoingSequenceFlowsOperation(final CommandContext commandContext, final ExecutionEntity execution, final boolean evaluateConditions) {
        super(commandContext, execution);
        this.evaluateConditions = evaluateConditions;
    }

    @Override
    public void run() {
        FlowElement currentFlowElement = getCurrentFlowElement(execution);
        // The trace span is closed by try-with-resources on every exit, including the early return
        // for compensation activities and any thrown engine exception.
        try (TraceSpan tracer =
            Tracer.create("WF_PROCESSFLOW", WfTracerHelper.wrapTagValue("TakeOutgoingOperation", currentFlowElement.getId()))) {
            // A compensation activity takes no outgoing flows. Its execution is ended and deleted,
            // and the method returns before the flow-node or sequence-flow handling below.
            if (currentFlowElement instanceof Activity && ((Activity)currentFlowElement).isForCompensation()) {

                // The process variable holds an execution id. cleanupCompensation compares it with
                // the parent's id and leaves that parent active when they match. A null value
                // matches no parent, so the parent is always deactivated.
                Object object = execution.getProcessInstance().getVariable("triggerCompensationBillExe");
                Long triggerCompensationBillExe = null;
                if (object != null) {
                    triggerCompensationBillExe = (Long)object;
                }
                // If the current flow element is a compensation activity, we clean the
                // compensation scope information.
                cleanupCompensation(triggerCompensationBillExe);
                // 处理补偿节点结束
                BoundaryCompensationHelper.dealCompensateNodeEnd(execution, currentFlowElement, commandContext);
                return;
            }

            // Elements that are neither flow nodes nor sequence flows fall through both branches,
            // and nothing happens for them.
            if (currentFlowElement instanceof FlowNode) {
                handleFlowNode((FlowNode)currentFlowElement);
            } else if (currentFlowElement instanceof SequenceFlow) {
                // For a sequence flow, scope or child cleanup comes first, so that it is planned
                // or done before the continue operation is queued.
                cleanupExecutions(currentFlowElement);
                handleSequenceFlow((SequenceFlow)currentFlowElement);
            }
        }
    }

    protected void handleFlowNode(FlowNode flowNode) {
        logger.info(String.format("takeoutgoingfromFlowNode[%s]", flowNode.getId()));
        // History, listeners and the completed event run before the boundary-error check. The node
        // is therefore recorded as ended even when a boundary error then stops its normal outgoing
        // flows. enterBoundaryError is inherited state, set outside this method.
        this.handleActivityEnd(flowNode);
        // 进入边界异常，正常分支不在流转！
        if (enterBoundaryError) {
            logger.info("进入边界异常，正常分支不在流转！");
            return;
        }
        // Cleanup happens before any outgoing flow is chosen, so that boundary-event children of
        // this node are deleted, or scope destruction is planned, before new executions are
        // planned.
        cleanupExecutions(flowNode);

        // A node inside an ad-hoc subprocess is routed through the completion-condition check. It
        // still calls leaveFlowNode when it has outgoing flows.
        if (flowNode.getParentContainer() instanceof AdhocSubProcess) {
            handleAdhocSubProcess(flowNode);
        } else {
            leaveFlowNode(flowNode);
        }
    }

    protected void handleActivityEnd(FlowNode flowNode) {

        // Looks up the historic activity instance by the execution's current activity instance id.
        // When none is found, all per-user record updates are skipped, but listeners, history end
        // and the event below still run.
        HistoricActivityInstanceEntity hiactinst =
            commandContext.getHistoricActivityInstanceEntityManager().findById(execution.getCurrentActInstId());

        if (hiactinst != null) {
            HiUserActInstEntityManager hiUserMgr = commandContext.getHiUserActInstEntityManager();

            List<HiUserActInstEntity> allHiUserActInsts =
                hiUserMgr.findByActivityIdAndProinstId(flowNode.getId(), hiactinst.getProcessInstanceId());

            // Manual user tasks only stamp the end time and the current execution id on every user
            // record of this node in the process. No path entry is appended for them.
            if (BpmnModelUtil.instanceofUserTask(hiactinst.getActivityType()) && BpmnModelUtil.isManualHandled(hiactinst.getExecutionType())) { // 如果是人工处理
                for (HiUserActInstEntity i : allHiUserActInsts) {
                    i.setCurrentExecutionId(execution.getId());
                    i.setEndTime(WfUtils.now());
                    hiUserMgr.update(i);
                }
            } else if (flowNode instanceof YunzhijiaTask) {
                // 获取所有路径节点
                for (HiUserActInstEntity i : allHiUserActInsts) {
                    // The path entry combines the node id, the historic activity id, its source
                    // and target element ids, the user record id, the execution id and the join
                    // flag. The two null arguments are left unset.
                    PathJson currentPath = new PathJson(flowNode.getId(), hiactinst.getId(), null, hiactinst.getSourceElementId(), null,
                        hiactinst.getTargetElementId(), i.getId(), execution.getId(), i.getJoinFlag());
                    List<PathJson> paths = new ArrayList<>();

                    // Existing path JSON is parsed and the new entry is appended, so each pass
                    // adds exactly one entry. For example, a record holding two entries is saved
                    // with three.
                    if (WfUtils.isNotEmpty(i.getPathJson())) {
                        paths = SerializationUtils.fromJsonStringToList(i.getPathJson(), PathJson.class);
                    }
                    paths.add(currentPath);
                    i.setPathJson(SerializationUtils.toJsonString(paths));
                    i.setCurrentExecutionId(execution.getId());
                    commandContext.getHiUserActInstEntityManager().update(i);

                }

            } else {
                // Other nodes: an empty join flag means only this historic instance is considered.
                // Otherwise all historic instances in the process with the same join flag are
                // gathered, and the current execution id is passed to that query as well.
                List<HistoricActivityInstanceEntity> allInsts = new ArrayList<>();
                if (WfUtils.isEmpty(hiactinst.getJoinFlag())) {
                    allInsts.add(hiactinst);
                } else {
                    allInsts = commandContext.getHistoricActivityInstanceEntityManager().findByProInstIdAndJoinFlag(execution.getProcessInstanceId(),
                        hiactinst.getJoinFlag(), execution.getId());
                }

                // 获取所有的历史活动
                for (HistoricActivityInstanceEntity i : allInsts) {
                    // Here user records are found per historic activity id rather than per node
                    // id, so each instance in the join group contributes its own records.
                    List<HiUserActInstEntity> hiUsers = commandContext.getHiUserActInstEntityManager().findByActivityAndProinstId(i.getId(),
                        execution.getProcessInstanceId());

                    // 细化每个人的处理进度，非人工处理的
                    if (hiUsers != null && !hiUsers.isEmpty()) {
                        for (HiUserActInstEntity h : hiUsers) {
                            PathJson currentPath = new PathJson(flowNode.getId(), i.getId(), null, i.getSourceElementId(), null, i.getTargetElementId(),
                                h.getId(), i.getExecutionId(), i.getJoinFlag());
                            List<PathJson> paths = new ArrayList<>();
                            if (WfUtils.isNotEmpty(h.getPathJson())) {
                                paths = SerializationUtils.fromJsonStringToList(h.getPathJson(), PathJson.class);
                            }
                            paths.add(currentPath);
                            h.setPathJson(SerializationUtils.toJsonString(paths));
                            h.setCurrentExecutionId(execution.getId());
                            commandContext.getHiUserActInstEntityManager().update(h);// 设置路径json字符串属性和执行实例id
                        }
                    }
                }
            }
        }

        final ExecutionEntity executionEntity = execution;
        // The process-instance execution itself gets no end listeners, no history end and no
        // completed event. Only child executions do.
        if (!executionEntity.isProcessInstanceType()) {
            // 节点结束监听执行
            executeExecutionListeners(flowNode, "end");

            commandContext.getHistoryManager().recordActivityEnd(execution, null);

            // The check uses the execution's current element, not flowNode, to keep subprocesses
            // from raising ACTIVITY_COMPLETED at this point.
            if (!(execution.getCurrentFlowElement() instanceof SubProcess)) {
                // 节点结束事件
                Context.getProcessEngineConfiguration().getEventDispatcher()
                    .dispatchEvent(ActivitiEventBuilder.createActivityEvent(ActivitiEventType.ACTIVITY_COMPLETED, flowNode.getId(), flowNode.getName(),
                        execution.getId(), execution.getProcessInstanceId(), execution.getProcessDefinitionId(), execution.getBusinessKey(), flowNode));
            }

        }
    }

    protected void leaveFlowNode(FlowNode flowNode) {
        logger.debug(String.format("Leaving flow node %s with id '%s' by following it's %d outgoing sequenceflow", flowNode.getClass().getName(),
            flowNode.getId(), flowNode.getOutgoingFlows().size()));
        // Passed to ForkJoinUtils.dispatchNotInEvent at the end. It is set to true on termination,
        // because a not-reached event was already sent there, and on fork re-entry filtered by
        // fork structure.
        boolean denyDispatchNotInEvt = false;
        // The current flow node is ended. The outgoing sequence flow are taken
        List<SequenceFlow> outgoingSequenceFlows = new ArrayList<>();

        // judge whether the next node is assigned or the defaultRejectNode needs to be set
        String nextNodeId = DynamicFlowUtil.getCustomNextNodeId(execution);

        // handle terminate current node
        if (DynamicFlowUtil.isNextNodeTerminate(execution)) {
            denyDispatchNotInEvt = true;
            SequenceFlow dynSequenceFlow = DynProcessProcessorHelper.createDynProcess(execution, flowNode, "terminateEvent", null);
            outgoingSequenceFlows.add(dynSequenceFlow);
            // The not-reached event, with scope "all", is only built when a current task with a
            // non-empty id exists, and only dispatched when the dispatcher is enabled.
            if (execution.getCurrentTask() != null && WfUtils.isNotEmpty(execution.getCurrentTask().getId())) {
                ActivitiActivityEvent notInEvent = ActivitiEventBuilder.createProcessJoinEvent(ActivitiEventType.NODE_WITHOUTJOIN, flowNode.getId(),
                    flowNode.getName(), execution.getId(), execution.getProcessInstanceId(), execution.getProcessDefinitionId(), execution.getBusinessKey(),
                    flowNode, "all");
                // 节点未到达的事件
                if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
                    Context.getProcessEngineConfiguration().getEventDispatcher().dispatchEvent(notInEvent);
                }
            }
        } // 处理动态下一个节点
        else if (DynamicFlowUtil.isNextNodeDynamicJump(execution)) {
            // A dynamic jump prefers an existing outgoing flow to nextNodeId whose condition
            // holds. When none matches, a dynamic flow is created, with the target id passed as
            // "nextnodeid".
            SequenceFlow dynSequenceFlow = findSuitableSequence(flowNode, nextNodeId);
            if (dynSequenceFlow == null) {
                Map<String, Object> params = new HashMap<>();
                params.put("nextnodeid", nextNodeId);
                dynSequenceFlow = DynProcessProcessorHelper.createDynProcess(execution, flowNode, "sequenceFlow", params);
            }
            outgoingSequenceFlows.add(dynSequenceFlow);
        }

        // 动态增签BEFORE
        else if (DynamicFlowUtil.isAddSignBefore(execution)) {
            SequenceFlow dynSequenceFlow = DynProcessProcessorHelper.createDynProcess(execution, flowNode, "addsignbefore", null);
            outgoingSequenceFlows.add(dynSequenceFlow);
        } else {
            // set the default reject node
            if (execution.getCurrentTask() != null && WfUtils.isEmpty(nextNodeId)) {
                this.setDefaultRejectNodeAndParticipant(flowNode);
                nextNodeId = DynamicFlowUtil.getCustomNextNodeId(execution);
                if (WfUtils.isNotEmpty(nextNodeId)) {
                    execution.getCurrentTask().setVariableLocal("nextNodeId", nextNodeId);
                }
            }

            String defaultSequenceFlowId = flowNode.getDefaultFlow();

            List<SequenceFlow> outgoingFlows = flowNode.getOutgoingFlows();

            // the dynamic free flow modify the outgoingflows, execute after the setting of defaultrejectnode
            if (DynamicFlowUtil.isFreeFlow(execution)) {
                String freeFlowNodeKey = DynamicFlowUtil.getFreeFlowNode(execution.getActivityId());
                Map<String, Object> params = new HashMap<>();
                params.put("freeflowsource", "freeflowsourceplugin");
                params.put("freeflowmodelstr", execution.getVariable(freeFlowNodeKey));
                DynProcessProcessorHelper.createDynProcess(execution, flowNode, "freeflowafternode", params);
                if (params.get("sequenceFlows") != null) {
                    outgoingFlows = (List)params.get("sequenceFlows");
                }

                execution.removeVariable(freeFlowNodeKey);
            }

            // Flows without an enabled skip expression are judged by their condition, evaluated
            // against the current task when one exists and otherwise against the execution.
            for (SequenceFlow sequenceFlow : outgoingFlows) {
                String skipExpressionString = sequenceFlow.getSkipExpression();

                if (!SkipExpressionUtil.isSkipExpressionEnabled(execution, skipExpressionString)) {
                    boolean hasTrueCondition = false;
                    if (execution.getCurrentTask() != null) {
                        hasTrueCondition = ConditionUtil.hasTrueCondition(sequenceFlow, execution.getCurrentTask());
                    } else {
                        hasTrueCondition = ConditionUtil.hasTrueCondition(sequenceFlow, execution);
                    }
                    // With evaluateConditions, the default flow is never added here, even if its
                    // condition holds. For example, with A true and B default, only A is taken.
                    // With A false, the list stays empty and B comes in through the fallback
                    // below.
                    if (!evaluateConditions || (evaluateConditions && hasTrueCondition
                        && (defaultSequenceFlowId == null || !defaultSequenceFlowId.equals(sequenceFlow.getId())))) {
                        outgoingSequenceFlows.add(sequenceFlow);
                    }
                    // Logs the node id, the rule expression (empty when there is no rule), the
                    // condition result and the original expression for each evaluated flow.
                    String expression = sequenceFlow.getConditionalRule() == null ? "" : sequenceFlow.getConditionalRule().getExpression();
                    logger.info(String.format("%s-%s-%s-%s", flowNode.getId(), expression, hasTrueCondition, sequenceFlow.getOrignalExpression()));
                    continue;
                }

                // A flow with an enabled skip expression is taken when it is the only outgoing flow
                // or when its skip expression holds
                if (flowNode.getOutgoingFlows().size() == 1
                    || SkipExpressionUtil.shouldSkipFlowElement(commandContext, execution, skipExpressionString)) {
                    outgoingSequenceFlows.add(sequenceFlow);
                }
            }

            // No conditional flow matched: fall back to the default flow
            if (outgoingSequenceFlows.size() == 0 && evaluateConditions) {
                if (defaultSequenceFlowId != null) {
                    for (SequenceFlow sequenceFlow : flowNode.getOutgoingFlows()) {
                        if (defaultSequenceFlowId.equals(sequenceFlow.getId())) {
                            outgoingSequenceFlows.add(sequenceFlow);
                            break;
                        }
                    }
                }
            }

            // judge again if there is a custom set next node, if not-- create dynamic sequence
            if (outgoingSequenceFlows.size() > 0 && null != nextNodeId && nextNodeId.length() > 0) {
                // False only for a reject from the current node on an AuditTask without dynamic
                // reject. In that case the chosen flows stay unchanged. For example, a reject on a
                // non-audit node still narrows to nextNodeId.
                boolean canGoNextNode = !DynamicFlowUtil.isRejectFromCurNode(execution) || (!(flowNode instanceof AuditTask) || ((AuditTask)flowNode).isDynamicReject());
                if (canGoNextNode) {
                    SequenceFlow outSequenceFlow = null;
                    for (SequenceFlow sequenceFlow : outgoingSequenceFlows) {
                        if (sequenceFlow.getTargetRef().equals(nextNodeId)) {
                            outSequenceFlow = sequenceFlow;
                            break;
                        }
                    }
                    // A new list is assigned rather than the old one filtered, so at most one flow
                    // survives: the first chosen flow whose target equals nextNodeId.
                    outgoingSequenceFlows = new ArrayList<>();
                    if (outSequenceFlow != null) {
                        outgoingSequenceFlows.add(outSequenceFlow);
                    } else {
                        SequenceFlow dynSequenceFlow = DynProcessProcessorHelper.createDynProcess(execution, flowNode, "sequenceFlow", null);
                        outgoingSequenceFlows.add(dynSequenceFlow);
                    }
                }
            }

            // Nothing chosen: a node with no modeled outgoing flows plans the end of the execution
            // and returns. If flows exist but nextNodeId is null, an error naming the node is
            // thrown. Any non-null nextNodeId, even an empty one, yields a dynamic flow.
            if (outgoingSequenceFlows.size() == 0) {
                if (flowNode.getOutgoingFlows() == null || flowNode.getOutgoingFlows().size() == 0) {
                    logger.debug(String.format("No outgoing sequence flow found for flow node '%s'.", flowNode.getId()));
                    Context.getAgenda().planEndExecutionOperation(execution);
                    return;
                } else if (null == nextNodeId) {
                    throw new WFEngineException(WFErrorCode.noOutgoingSequenceError(), new String[] {flowNode.getName()});
                } else {
                    SequenceFlow dynSequenceFlow = DynProcessProcessorHelper.createDynProcess(execution, flowNode, "sequenceFlow", null);
                    outgoingSequenceFlows.add(dynSequenceFlow);
                }
            }
        }

        // update fork
        // 如果是分支则设置分支代数标记变量
        ExecutionEntity proinst = execution.getProcessInstance();
        // The process model is resolved by definition id and instance id. Its fork/join models map
        // element ids to fork structure and latest fork node.
        kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
        Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
        // Every branch above has added at least one flow or returned or thrown. The execution
        // itself follows this first flow, and later entries get child executions.
        SequenceFlow curSequenceFlow = outgoingSequenceFlows.get(0);

        // On a fork, "leavewhenallmeet" keeps all chosen flows and maintains a per-fork entry
        // counter on the process instance. Any other outSet allows several flows only for
        // "leavewhenfristone", which keeps the first. Other values throw the out-set exception.
        if (flowNode.getFork() != null && flowNode.getFork()) {
            String outSet = flowNode.getOutSet();
            if ("leavewhenallmeet".equals(outSet)) {
                // The counter starts from the stored value. On a first entry stored as 0, no
                // reject path applies, so it becomes 1 and the fork result for the chosen flows is
                // recorded.
                int enteredCycle = ForkJoinUtils.getEnterForkCycle(flowNode.getId(), proinst);
                int cycleOnEntry = enteredCycle;
                // On re-entry after a reject, only the branches involved in the reject are re-run;
                // the cycle counter stays the same for those passes, so cycleOnEntry == enteredCycle marks
                // them.
                if (enteredCycle > 0 && "reject".equals(flowNode.getPassTypeAfterInnerReject())) {
                    // The reject key is read for the current cycle. When it is empty, the counter
                    // is simply incremented, as on a fresh entry.
                    String joinRejectKey = ForkJoinUtils.getJoinNodeRejectKey(flowNode.getId(), enteredCycle, proinst);
                    if (WfUtils.isNotEmpty(joinRejectKey)) {

                        Iterator<SequenceFlow> iter = outgoingSequenceFlows.iterator();

                        List<SequenceFlow> outgoingSequenceFlowsClone = new ArrayList<>(outgoingSequenceFlows.size());
                        String val = "";
                        FlowNode rejectNode = (FlowNode)process.getFlowElement(joinRejectKey);
                        // When the key names a flow node of the process and has no "JOIN_" prefix,
                        // only flows whose target shares that node's fork structure are kept. The
                        // counter is not incremented, which marks this as a partial re-run.
                        if (!joinRejectKey.startsWith("JOIN_") && rejectNode != null) {
                            NodeForkJoinModel rejectNodeModel = models.get(joinRejectKey);

                            String targetStructure = rejectNodeModel.getForkStructure();

                            while (iter.hasNext()) {
                                SequenceFlow s = iter.next();

                                // Every flow is copied to the clone in its original order before
                                // any removal, so the full set can be restored if filtering leaves
                                // nothing.
                                outgoingSequenceFlowsClone.add(s);

                                String tmpId = s.getTargetFlowElement().getId();
                                if (models.get(tmpId) == null || !targetStructure.equals(models.get(tmpId).getForkStructure())) {
                                    iter.remove();
                                }
                            }
                            denyDispatchNotInEvt = true;
                        } else {
                            // Otherwise, flows whose stored fork result is absent or "reject" are
                            // kept. For example, targets B="reject", C with another stored value
                            // and D with none leave B and D. The counter then advances.
                            while (iter.hasNext()) {
                                SequenceFlow s = iter.next();
                                outgoingSequenceFlowsClone.add(s);
                                val = ForkJoinUtils.getItemForkResult(flowNode.getId(), s.getTargetFlowElement().getId(), enteredCycle, proinst);
                                if (val != null) {
                                    if (!"reject".equals(val)) {
                                        iter.remove();
                                    }
                                }
                            }

                            enteredCycle++;
                        }

                        // If filtering removed every flow, all originally chosen flows are taken
                        // instead, so the fork always leaves by at least one flow.
                        if (outgoingSequenceFlows.isEmpty()) {
                            outgoingSequenceFlows = outgoingSequenceFlowsClone;
                        }
                        // Reset so that the reused execution follows a flow that survived
                        // filtering.
                        curSequenceFlow = outgoingSequenceFlows.get(0);
                    } else {
                        enteredCycle++;
                    }
                } else {
                    enteredCycle++;
                }
                ForkJoinUtils.setEnterForkCycle(flowNode.getId(), proinst, enteredCycle);
                // A changed counter means a new cycle: the fork result is recorded for the taken
                // flows, and the previous cycle's reject key is removed. With an unchanged
                // counter, the key is removed only when the first target's latest fork node is
                // this fork.
                if (cycleOnEntry != enteredCycle) {
                    ForkJoinUtils.setForkResult(flowNode, outgoingSequenceFlows, proinst);

                    ForkJoinUtils.removeJoinNodeRejectKey(flowNode.getId(), cycleOnEntry, proinst);
                } else if (curSequenceFlow != null && curSequenceFlow.getTargetFlowElement() != null) {
                    NodeForkJoinModel cm = models.get(curSequenceFlow.getTargetFlowElement().getId());
                    if (cm != null) {
                        if (flowNode.getId().equals(cm.getLatestForkNode())) {
                            ForkJoinUtils.removeJoinNodeRejectKey(flowNode.getId(), cycleOnEntry, proinst);
                        }
                    }
                }
            } else if (outgoingSequenceFlows.size() > 1) {
                if (!"leavewhenfristone".equals(outSet)) {
                    throw ExceptionUtil.createWFOutSetException(flowNode, outgoingSequenceFlows, execution);
                } else {
                    List<SequenceFlow> currentFlowOnly = new ArrayList<>();
                    currentFlowOnly.add(curSequenceFlow);
                    outgoingSequenceFlows = currentFlowOnly;
                }
            }

        } else if ("dynBackToRejectNode".equals(DynamicFlowUtil.getDynamicType(execution)) && WfUtils.isNotEmpty(nextNodeId)) {
            NodeForkJoinModel nodeForkJoinModel = models.get(nextNodeId);

            String latestForkNode = nodeForkJoinModel.getLatestForkNode();
            if (WfUtils.isNotEmpty(latestForkNode)) {
                FlowNode forkFlowElement = (FlowNode)process.getFlowElement(latestForkNode);
                int enteredCycle = ForkJoinUtils.getEnterForkCycle(forkFlowElement.getId(), proinst);
                ForkJoinUtils.removeJoinNodeRejectKey(forkFlowElement.getId(), enteredCycle, proinst);
            }

        } else if (outgoingSequenceFlows.size() > 1) {
            throw ExceptionUtil.createWFOutSetException(flowNode, outgoingSequenceFlows, execution);
        }

        // auditType stays empty without a current task, so the join, reject and fork-result
        // updates below only happen when a task completes here.
        String auditType = "";
        if (execution.getCurrentTask() != null) {
            auditType = (String)execution.getCurrentTask().getVariable("auditType");
            // A join that waits for all branches records its reject key before the reject handling
            // below.
            if (flowNode.getJoin() != null && flowNode.getJoin()) {
                if ("enterwhenallarrive".equals(flowNode.getInSet())) {
                    ForkJoinUtils.setJoinNodeRejectKey(process, flowNode, proinst);
                }
            }
            if ("reject".equals(auditType)) {
                ForkJoinUtils.markOtherBranchsEnd(process, flowNode, execution, outgoingSequenceFlows);
            }
            // The fork result variable is updated on every task completion, using the audit type
            // and the chosen next node.
            ForkJoinUtils.updateForkResultVar(flowNode, proinst, process, auditType, nextNodeId);
        }

        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        List<ExecutionEntity> outgoingExecutions = new ArrayList<>(flowNode.getOutgoingFlows().size());

        // The existing execution is reused for the first flow, reactivated and given the dynamic
        // information for nextNodeId. The task link is cleared and persisted only when a task was
        // attached.
        execution.setCurrentFlowElement(curSequenceFlow);
        execution.setActive(true);
        DynamicFlowUtil.transferDynInfo(execution, flowNode, nextNodeId);
        if (execution.getCurrentTask() != null) {
            execution.setCurrentTask(null);
            execution.setCurrentTaskId(null);
            commandContext.getExecutionEntityManager().update(execution);
        }
        outgoingExecutions.add(execution);

        // Each extra flow gets a new child of the execution's parent, or of the execution itself
        // when it has no parent. For example, with three flows the original takes flows[0] and two
        // children take [1] and [2].
        if (outgoingSequenceFlows.size() > 1) {
            // If more than one outgoing sequence flow, the original execution is split into different
            // children
            for (int i = 1; i < outgoingSequenceFlows.size(); i++) {

                ExecutionEntity parent = execution.getParentId() != null ? execution.getParent() : execution;
                ExecutionEntity outgoingExecutionEntity = commandContext.getExecutionEntityManager().createChildExecution(parent);
                // Children inherit the current activity instance id, so history written while
                // continuing links to the node just left.
                outgoingExecutionEntity.setCurrentActInstId(execution.getCurrentActInstId());

                SequenceFlow outgoingSequenceFlow = outgoingSequenceFlows.get(i);
                outgoingExecutionEntity.setCurrentFlowElement(outgoingSequenceFlow);

                executionEntityManager.update(outgoingExecutionEntity);
                outgoingExecutions.add(outgoingExecutionEntity);

            }
        }

        ForkJoinUtils.dispatchNotInEvent(flowNode, denyDispatchNotInEvt, outgoingSequenceFlows, auditType, execution);

        // User records are only looked up after a split. They are the ones handleActivityEnd
        // pointed at this execution.
        List<HiUserActInstEntity> hiUserActInstEntities = new ArrayList<>();
        if (outgoingExecutions.size() > 1) {
            hiUserActInstEntities = commandContext.getHiUserActInstEntityManager().findByCurrentExecutionId(execution.getId());
        }

        for (ExecutionEntity outgoingExecution : outgoingExecutions) {
            // Records are copied for every execution whose id differs from the first record's
            // current execution id, which normally means each new child. Each child thus gets its
            // own copy of the path history.
            if (!hiUserActInstEntities.isEmpty()
                && hiUserActInstEntities.get(0).getCurrentExecutionId().longValue() != outgoingExecution.getId().longValue()) {
                for (HiUserActInstEntity i : hiUserActInstEntities) {
                    copyAndInsertHiUserInst(i, outgoingExecution, commandContext);
                }
            }
            // Every outgoing execution, the original included, is queued to continue along its
            // assigned sequence flow.
            Context.getAgenda().planContinueProcessOperation(outgoingExecution);
        }
    }

    // 复制并插入人工流程实例对象
    private void copyAndInsertHiUserInst(HiUserActInstEntity i, ExecutionEntity outgoingExecution, CommandContext commandContext) {
        HiUserActInstEntity newUserInst = new HiUserActInstEntityImpl();
        newUserInst.setBusinesskey(i.getBusinesskey());
        newUserInst.setCurrentActId(i.getCurrentActId());
        newUserInst.setCurrentActinstId(i.getCurrentActinstId());
        newUserInst.setCurrentExecutionId(outgoingExecution.getId());
        newUserInst.setCurrentNodeName(i.getCurrentNodeName().getLocaleValue());
        newUserInst.setExecutionId(i.getExecutionId());
        newUserInst.setJoinFlag(i.getJoinFlag());
        newUserInst.setLastNodeActinstId(i.getLastNodeActinstId());
        newUserInst.setLastNodeCid(i.getLastNodeCid());
        newUserInst.setLastNodeName(i.getLastNodeName().getLocaleValue());
        newUserInst.setLastUserNodeActId(i.getLastUserNodeActId());
        newUserInst.setPathJson(i.getPathJson());
        newUserInst.setProinstId(i.getProinstId());
        newUserInst.setTaskId(i.getTaskId());
        commandContext.getHiUserActInstEntityManager().insert(newUserInst);
    }

    /**
     * Returns the first outgoing flow targeting elemId whose condition holds, or null when there
     * is none. Dynamic-reject audit tasks are judged by the original expression and other nodes by
     * the condition expression. An empty condition passes, and the task scope is used when a task
     * exists.
     */
    private SequenceFlow findSuitableSequence(FlowNode flowNode, String elemId) {

        SequenceFlow ret = null;
        VariableScope scope = execution;
        if (execution.getCurrentTask() != null) {
            scope = execution.getCurrentTask();
        }
        boolean isDynamicReject = (flowNode instanceof AuditTask) && ((AuditTask)flowNode).isDynamicReject();
        String key = "";
        for (SequenceFlow sequenceFlow : flowNode.getOutgoingFlows()) {
            if (sequenceFlow.getTargetRef() == null || !sequenceFlow.getTargetRef().equals(elemId)) {
                continue;
            }
            boolean hasTrueCondition = false;
            String condition = isDynamicReject ? sequenceFlow.getOrignalExpression() : sequenceFlow.getConditionExpression();
            if (WfUtils.isNotEmpty(condition)) {
                key = ConditionUtil.getConInstKey(flowNode.getNumber(), sequenceFlow.getId());
                hasTrueCondition = ConditionUtil.hasTrueCondition(condition, scope, key);
            }
            // pass by default
            else {
                hasTrueCondition = true;
            }
            if (hasTrueCondition) {
                ret = sequenceFlow;
                break;
            }
        }
        return ret;
    }

    /**
     * Expects a current task, which the caller checks. Only audit tasks with dynamic reject, or a
     * back-to-reject-node jump, are handled, and only when the task-local "auditNumber" is set.
     * The result says whether a default reject target was set as transient task variables.
     */
    private boolean setDefaultRejectNodeAndParticipant(FlowNode flowNode) {

        // set the default reject node and participant as transient variables of the current task
        boolean defRejectNode = false;
        if (flowNode instanceof AuditTask) {
            AuditTask task = (AuditTask)flowNode;
            String dynType = DynamicFlowUtil.getDynamicType(execution);
            if (task.isDynamicReject() || "dynBackToRejectNode".equals(dynType)) {
                TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
                String rejectNodeId = taskHelper.getRejectNodeId(execution.getProcessInstanceId(), execution.getCurrentActInstId());

                String auditNum = (String)execution.getCurrentTask().getVariableLocal("auditNumber");

                if (auditNum != null) {
                    List<DecisionOption> options = task.getDecisionOptions();
                    // get the dynamic result of the audit task and set the default reject node (the first one
                    // by default)
                    for (DecisionOption option : options) {
                        // Only decision options with audit type "reject" are considered. Others
                        // are skipped, whatever the dynamic type.
                        if (!"reject".equalsIgnoreCase(option.getAuditType())) {
                            continue;
                        }
                        // A reject option matching the audit number with at least one reject item
                        // wins. Its first item becomes the target, transient variables describe a
                        // dynamic reject, and the loop stops.
                        if (auditNum.equalsIgnoreCase(option.getNumber()) && option.getRejectOptions() != null && option.getRejectOptions().size() > 0) {
                            defRejectNode = true;
                            String nextNode = option.getRejectOptions().get(0).getItemId();

                            execution.getCurrentTask().setTransientVariableLocal("dynType", "dynReject");
                            execution.getCurrentTask().setTransientVariableLocal("nextNodeId", nextNode);
                            execution.getCurrentTask().setTransientVariableLocal("dynName",
                                ResManager.loadKDString("驳回", "TakeOutgoingSequenceFlowsOperation_2", "bos-wf-engine", new Object[0]));

                            HistoricActivityInstanceEntityManager hisActivityManager = commandContext.getProcessEngineConfiguration().getHistoricActivityInstanceEntityManager();
                            // The participant comes from the first historic instance at the target
                            // that is neither a YunzhijiaTask nor a skipped AuditTask. Without
                            // such an instance, userIds is an empty string.
                            List<HistoricActivityInstanceEntity> nodes = hisActivityManager.findByActivityId(execution.getProcessInstanceId(), nextNode);
                            Long userId = null;
                            for (HistoricActivityInstanceEntity node : nodes) {
                                if (!node.getActivityType().equals("YunzhijiaTask") && !(node.getActivityType().equals("AuditTask") && node.getExecutionType().equals("skip"))) {
                                    userId = node.getAssigneeId();
                                    break;
                                }
                            }

                            Map<String, String> map = new HashMap<>();
                            map.put("nodeId", nextNode);
                            map.put("userIds", userId == null ? "" : String.valueOf(userId));

                            List<Map<String, String>> ret = new ArrayList<>();
                            ret.add(map);

                            // Stored as a JSON list with one map, for example
                            // [{"nodeId":"<target>","userIds":"<assignee>"}].
                            execution.getCurrentTask().setTransientVariableLocal("dynParticipant", SerializationUtils.toJsonString(ret));
                            break;
                        } else if ("dynBackToRejectNode".equals(dynType)) {
                            defRejectNode = true;
                            execution.getCurrentTask().setTransientVariableLocal("nextNodeId", rejectNodeId);
                        } else if ("dynReject".equals(dynType)) {
                            // For a plain dynamic reject, the target is set only when the task
                            // helper reports a reject back to a node and the participant
                            // calculator's agree check holds. The flag is set even when the target
                            // is not.
                            if (taskHelper.isRejectBackToNode(commandContext, execution.getCurrentTask())) {
                                defRejectNode = true;
                                ParticipantCalculator participantCalculator = commandContext.getProcessEngineConfiguration().getParticipantCalculator();
                                if (participantCalculator.isYunzhjiaTaskAgree(execution)) {
                                    execution.getCurrentTask().setTransientVariableLocal("nextNodeId", rejectNodeId);
                                }
                            }
                        }
                    }
                }
            }
        }

        // When no default reject was found, the transient next node is explicitly cleared to null
        // on the task.
        if (!defRejectNode) {
            execution.getCurrentTask().setTransientVariableLocal("nextNodeId", null);
        }

        return defRejectNode;
    }

    /**
     * The completion condition is evaluated before the node is left or its execution deleted,
     * using a key built from the node number and "completion".
     */
    protected void handleAdhocSubProcess(FlowNode flowNode) {
        boolean completeAdhocSubProcess = false;

        AdhocSubProcess adhocSubProcess = (AdhocSubProcess)flowNode.getParentContainer();
        if (adhocSubProcess.getCompletionCondition() != null) {
            if (ConditionUtil.hasTrueCondition(adhocSubProcess.getCompletionCondition(), execution,
                ConditionUtil.getConInstKey(flowNode.getNumber(), "completion"))) {
                completeAdhocSubProcess = true;
            }
        }
        if (flowNode.getOutgoingFlows().isEmpty() == false) {
            leaveFlowNode(flowNode);
        } else {
            // A node without outgoing flows inside the ad-hoc subprocess just removes its
            // execution and related data.
            commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(execution, null, false);
        }

        if (completeAdhocSubProcess) {
            boolean endAdhocSubProcess = true;
            // When remaining instances are not cancelled, the subprocess ends only if no sibling
            // under the same parent remains. For example, two children with cancel disabled keep
            // it open.
            if (adhocSubProcess.isCancelRemainingInstances() == false) {
                List<ExecutionEntity> childExecutions =
                    commandContext.getExecutionEntityManager().findChildExecutionsByParentExecutionId(execution.getParentId());
                for (ExecutionEntity executionEntity : childExecutions) {
                    if (executionEntity.getId().equals(execution.getId()) == false) {
                        endAdhocSubProcess = false;
                        break;
                    }
                }
            }

            if (endAdhocSubProcess) {
                Context.getAgenda().planEndExecutionOperation(execution.getParent());
            }
        }
    }

    /**
     * A sequence flow ends its history record, then continues, which moves the execution on to the
     * flow's target.
     */
    protected void handleSequenceFlow(SequenceFlow sequenceFlow) {
        logger.info(String.format("takeoutgoingfromSequenceFlow[%s]", sequenceFlow.getId()));
        commandContext.getHistoryManager().recordActivityEnd(execution, null);
        Context.getAgenda().planContinueProcessOperation(execution);
    }

    /**
     * Records the end and deletes the compensation execution. The parent is then deactivated and
     * persisted, unless its id equals the execution id stored in the process variable.
     */
    protected void cleanupCompensation(final Long triggerCompensationBillExe) {
        commandContext.getHistoryManager().recordActivityEnd(execution, null);
        commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(execution, null, false);
        ExecutionEntity parentExecutionEntity = execution.getParent();
        if (!parentExecutionEntity.getId().equals(triggerCompensationBillExe)) {
            parentExecutionEntity.setActive(false);
            commandContext.getExecutionEntityManager().update(parentExecutionEntity);
        }
    }

    /**
     * A non-root scope execution has its scope destruction planned. Otherwise, for activities with
     * boundary events, the child executions are deleted except those sitting on a boundary event
     * whose first definition is a cancel event.
     */
    protected void cleanupExecutions(final FlowElement currentFlowElement) {
        // destroy scope if necessary

        if (execution.getParentId() != null && execution.isScope()) {
            Context.getAgenda().planDestroyScopeOperation(execution);
        } else if (currentFlowElement instanceof Activity) {
            Activity activity = (Activity)currentFlowElement;
            if (CollectionUtil.isNotEmpty(activity.getBoundaryEvents())) {
                List<String> notToDeleteEvents = new ArrayList<String>();
                for (BoundaryEvent event : activity.getBoundaryEvents()) {
                    if (CollectionUtil.isNotEmpty(event.getEventDefinitions()) && event.getEventDefinitions().get(0) instanceof CancelEventDefinition) {
                        // don't delete executions related to cancel boundary event,
                        // for some boundary events the events themselves should not be deleted
                        notToDeleteEvents.add(event.getId());
                    }
                }

                Collection<ExecutionEntity> childExecutions =
                    commandContext.getExecutionEntityManager().findChildExecutionsByParentExecutionId(execution.getId());
                for (ExecutionEntity childExecution : childExecutions) {
                    if (childExecution.getCurrentFlowElement() != null && notToDeleteEvents.contains(childExecution.getCurrentFlowElement().getId())) {
                        continue;
                    }
                    commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(childExecution, null, false);
                }
            }
        }
    }

    /**
     * Climbs from the parent until reaching an execution that is both a scope and the process
     * instance. It returns that execution when all its children, ignoring the given one, have
     * ended, and null when there is no parent or a child is still running.
     */
    protected ExecutionEntity findNextParentScopeExecutionWithAllEndedChildExecutions(final ExecutionEntity executionEntity,
        final ExecutionEntity executionEntityToIgnore) {
        if (executionEntity.getParentId() != null) {
            // Find scope parent (can be any level)
            ExecutionEntity scopeExecutionEntity = executionEntity.getParent();
            while (scopeExecutionEntity.isScope() == false || scopeExecutionEntity.isProcessInstanceType() == false) {
                scopeExecutionEntity = scopeExecutionEntity.getParent();
            }

            // Check if that parent has all its children in end state
            if (allChildExecutionsEnded(scopeExecutionEntity, executionEntityToIgnore)) {
                return scopeExecutionEntity;
            }

        }
        return null;
    }

    /**
     * Checks depth-first. The ignored execution is skipped together with its own children. Any
     * child not ended, at any depth, makes the result false. A parent with no children yields
     * true.
     */
    protected boolean allChildExecutionsEnded(final ExecutionEntity parentExecutionEntity, final ExecutionEntity executionEntityToIgnore) {
        for (ExecutionEntity childExecutionEntity : parentExecutionEntity.getExecutions()) {

            // Ignore certain execution
            if (executionEntityToIgnore != null && executionEntityToIgnore.getId().equals(childExecutionEntity.getId())) {
                continue;
            }

            // If one active child is found, return immediately
            if (childExecutionEntity.isEnded() == false) {
                return false;
            }

            if (childExecutionEntity.getExecutions() != null && childExecutionEntity.getExecutions().size() > 0) {
                if (allChildExecutionsEnded(childExecutionEntity, executionEntityToIgnore) == false) {
                    return false;
                }
            }
        }

        return true;
    }

}
