/*
 * Supports a workflow precomputation pass that walks a process model ahead of real execution to
 * predict routes, assignees and repeat approvals. getNodeOutgoingSequences decides which outgoing
 * flows of a node would be taken: it tests conditions against a variable scope, falls back to the
 * default flow, and narrows a fork node's flows after a reject. A per-execution map of
 * NodeTempVariable records, keyed by node id, holds each visited node's assignees, audit number,
 * audit type and execution type. addNodeDesc writes these records, and the lookup methods and the
 * repeater search read them, so a node's record must be written before its data can be read back.
 * getRepeaterInfo merges repeat-approver entries from the engine with ones found by walking back
 * through predecessor records.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaNotifyActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.task.TaskUtils;

public class PercomputatorUtils {

    private static final Log logger = LogFactory.getLog(PercomputatorUtils.class);

    /**
     * Builds a task entity only when the node's behavior, after unwrapping a
     * WarpGatewayActivityBehavior, is a user-task or Yunzhijia parallel multi-instance behavior;
     * notify behaviors and all other behaviors yield null, so callers must treat null as no task
     * to precompute. Both task branches cast the node to UserTask.
     */
    public static TaskEntity getNodeTask(FlowNode flowNode, ExecutionEntity execution){
        Object behavior = flowNode.getBehavior();
        if (behavior instanceof WarpGatewayActivityBehavior) {
            behavior = ((WarpGatewayActivityBehavior) flowNode.getBehavior()).getActivityBehavior();
        }
        if (behavior instanceof YunzhijiaNotifyActivityBehavior) {
            return null;
        } else if (behavior instanceof UserTaskActivityBehavior) {
            return TaskBehaviorUtil.buildTaskEntityForNextNode(execution, (UserTask) flowNode);
        } else if (behavior instanceof YunzhijiaParallelMultiInstanceBehavior) {
            return TaskBehaviorUtil.buildTaskEntityForNextNode(execution, (UserTask) flowNode);
        } else {
            return null;
        }
    }

    /**
     * Returns the flows whose expression is true, flows with no condition, and plugin-rule flows
     * whose plugin passes; dynamic flows are skipped, and the default flow is used only when
     * nothing else qualifies. Any exception during evaluation gives an empty list instead of
     * propagating. variableScope may be null, in which case no audit hints are set.
     */
    public static List<SequenceFlow> getNodeOutgoingSequences(FlowNode flowNode, VariableScope variableScope, kd.bos.workflow.bpmn.model.Process process) {
        String firstApproveOptNum = BpmnModelUtil.getFirstApproveOptNum(flowNode);
        logger.info(String.format("获取%s的第一个统一决策项%s", flowNode.getId(), firstApproveOptNum));
        // Seeding the scope with the node's first approval option, as transient auditNumber and
        // auditType "approve", lets conditions that test the decision evaluate as if the node had
        // been approved.
        if (variableScope != null && WfUtils.isNotEmpty(firstApproveOptNum)) {
            variableScope.setTransientVariableLocal("auditNumber", firstApproveOptNum);
            variableScope.setTransientVariableLocal("auditType", "approve");
            logger.info("设置到Scope中并使用");
        }
        // 获得流出线
        List<SequenceFlow> sequenceFlows = new ArrayList<SequenceFlow>();
        String defaultSequenceFlowId = flowNode.getDefaultFlow();
        SequenceFlow defaultSequenceFlow = null;
        try{
            for (SequenceFlow sequenceFlow : flowNode.getOutgoingFlows()) {

                if (sequenceFlow.isDynamic()) {
                    logger.info(String.format("线%s为动态，跳过", sequenceFlow.getId()));
                    continue;
                }
                String expression = "";
                if (sequenceFlow.getConditionalRule() != null) {
                    expression = sequenceFlow.getConditionalRule().getExpression();
                }
                // A flow with a true expression is taken unless it is the default flow; the
                // default flow is never added here, even with a true expression, and drops to the
                // next branch instead.
                if (WfUtils.isNotEmpty(expression) && ConditionUtil.hasTrueCondition(expression, variableScope, null)
                        && (defaultSequenceFlowId == null || !defaultSequenceFlowId.equals(sequenceFlow.getId()))) {
                    sequenceFlows.add(sequenceFlow);
                    logger.info(String.format("线%s为满足条件", sequenceFlow.getId()));
                    /* 默认线 */
                } else if (defaultSequenceFlowId != null && sequenceFlow.getId().equals(defaultSequenceFlowId)) {
                    defaultSequenceFlow = sequenceFlow;
                    logger.info(String.format("线%s为默认线", sequenceFlow.getId()));

                } else if (WfUtils.isEmpty(expression)) {
                    if (sequenceFlow.getConditionalRule() != null && WfUtils.isNotEmpty(sequenceFlow.getConditionalRule().getPlugin())) {
                        if (ConditionUtil.hasTrueCondition(sequenceFlow.getConditionalRule(), variableScope, "percomputator-getOutgoingFlows")) {
                            sequenceFlows.add(sequenceFlow);
                            logger.info(String.format("线%s为满足条件插件", sequenceFlow.getId()));
                        }
                        continue;
                    }else {
                        sequenceFlows.add(sequenceFlow);
                        logger.info(String.format("线%s没有条件", sequenceFlow.getId()));
                    }
                }
            }
        }catch (Exception e){
            logger.info("预计算运算异常，异常信息："  + WfUtils.getExceptionStacktrace(e));
            return Collections.emptyList();
        }
        // Fallback: the default flow is used only when no other flow qualified.
        if (sequenceFlows.isEmpty() && defaultSequenceFlow != null) {
            sequenceFlows.add(defaultSequenceFlow);
        }
	    /* 多分支结构的驳回线处理 */
        ExecutionEntity proinst = null;
        // Only task or execution scopes give a process instance; any other scope, or null, leaves
        // proinst null and skips the fork handling below.
        if (variableScope instanceof TaskEntity) {
            proinst = ((TaskEntity) variableScope).getProcessInstance();
        }else if (variableScope instanceof  ExecutionEntity){
            proinst = ((ExecutionEntity) variableScope).getProcessInstance();
        }
        // Narrowing applies only to fork nodes configured to pass "reject" after an inner reject,
        // and only when a process instance is known.
        if (ForkJoinUtils.isForkNode(flowNode) && "reject".equals(flowNode.getPassTypeAfterInnerReject()) && proinst != null) {
            // 判断下是否进位驳回传播,通过outgoingSequenceFlows的源节点和上层驳回节点还有上层节点类型判断是否为进位驳回传播
            String forkNodeId = flowNode.getId();
            int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId, proinst);
            String joinRejectKey = ForkJoinUtils.getJoinNodeRejectKey(flowNode.getId(), cycle, proinst);
            // Nothing is filtered unless the fork has been entered in this instance (cycle above
            // zero) and a reject key is recorded for that cycle.
            if (cycle > 0 && WfUtils.isNotEmpty(joinRejectKey)) {
                // The clone keeps every flow the iterator visits, so that if filtering removes
                // them all the unfiltered list can be restored.
                List<SequenceFlow> outgoingSequenceFlowsClone = new ArrayList<>();
                Iterator<SequenceFlow> iter = sequenceFlows.iterator();
                Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
                FlowNode rejectNode = (FlowNode) process.getFlowElement(joinRejectKey);
                // 如果不是进位驳回则只需要保留本环的即可
                if (!joinRejectKey.startsWith("JOIN_") && rejectNode != null) {
                    // 取模型，找到上层分支结构
                    NodeForkJoinModel rejectNodeModel = models.get(joinRejectKey);
                    // Only flows whose target shares the reject node's fork structure survive;
                    // targets that have no fork-join model are removed.
                    String targetStructure = rejectNodeModel.getForkStructure();
                    while (iter.hasNext()) {
                        SequenceFlow s = iter.next();
                        outgoingSequenceFlowsClone.add(s);
                        String tmpId = s.getTargetFlowElement().getId();
                        // 边的结构不是父结构则移除
                        if ((models.get(tmpId) != null) && (targetStructure.equals(models.get(tmpId).getForkStructure()))) {
                            continue;
                        }
                        iter.remove();
                        logger.info(String.format("多分支驳回，移除%s", s.getId()));
                    }
                    // 进位驳回的话则按各分支结果确认
                } else {
                    // For a "JOIN_" key, or a key with no matching node, each branch is judged by
                    // the result ForkJoinUtils recorded for that target under this fork and cycle.
                    while (iter.hasNext()) {
                        SequenceFlow s = iter.next();
                        outgoingSequenceFlowsClone.add(s);
                        String val = ForkJoinUtils.getItemForkResult(forkNodeId, s.getTargetFlowElement().getId(), cycle, proinst);
                        // 只保留结果为reject的分支
                        if (!"reject".equals(val)) {
                            iter.remove();
                            logger.info(String.format("多分支驳回，移除%s", s.getId()));
                        }
                    }
                    // 如果发现没有需要的出线则尽量给出校验的出线
                }
                // If filtering removed every flow, the full list from before filtering is
                // returned, so the narrowing alone never leaves the fork with no outgoing flow.
                if (sequenceFlows.isEmpty() && !outgoingSequenceFlowsClone.isEmpty()) {
                    sequenceFlows = outgoingSequenceFlowsClone;
                }
            }
        }
        return sequenceFlows;
    }



    /**
     * Returns maps with keys such as assigneeId and resultNumber describing earlier approvals by
     * the given users that the audit task may reuse. It first asks TaskUtils with the current
     * execution, then adds entries from active executions on the task's predecessor nodes,
     * deduplicated by assignee and result. Only if both give nothing does it walk the precomputed
     * records backwards, which casts the execution to PreComputatorExecutionEntityImpl.
     */
    public static List<Map<String, String>> getRepeaterInfo(AuditTask auditTask, TaskEntity task, List<Long> userIds, ExecutionEntity execution) {
        Long procinstId = execution.getProcessInstanceId();
        // 根据规则填充节点重复人信息
        List<Map<String, String>> repeaterApprovalInfo = TaskUtils.getRepeaterApprovalAuditNumber(userIds, procinstId, null, execution);

        if(WfUtils.isNotEmpty(execution.getProcessInstanceId())){
            // Keys join assignee and result, e.g. user 101 with result "approve" gives
            // "101-approve"; a second hit with the same pair from another predecessor is skipped.
            Set<String> repeaterInfoKeys = new HashSet<>(32);
            for(Map<String, String> t : repeaterApprovalInfo){
                repeaterInfoKeys.add(String.format("%s-%s", t.get("assigneeId"), t.get("resultNumber")));
            }
            //  根据前置任务取决策项信息
            List<FlowElement> preNodes = BpmnModelUtil.getPreviousNodes(ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(), procinstId), auditTask.getId());
            // 取预计算里未结束的任务
            List<ExecutionEntity> es = Context.getCommandContext().getExecutionEntityManager().findActiveExecutionsByProcessInstanceId(procinstId);
            Map<String, ExecutionEntity> esMap = new HashMap<>(16);
            for(ExecutionEntity e : es){
                // Scope executions and those whose activity id ends with the audit task's id are
                // excluded, so the current node is not queried again; when several executions
                // share an activity id, the last one seen wins.
                if(!e.isScope() && !e.getActivityId().endsWith(auditTask.getId())){
                    esMap.put(e.getActivityId(), e);
                }
            }
            for(FlowElement node : preNodes){
                if(esMap.containsKey(node.getId())){
                    List<Map<String, String>> tmVal = TaskUtils.getRepeaterApprovalAuditNumber(userIds, procinstId, null, esMap.get(node.getId()));
                    for(Map<String, String> t : tmVal){
                        String key = String.format("%s-%s", t.get("assigneeId"), t.get("resultNumber"));
                        if(repeaterInfoKeys.add(key)){
                            repeaterApprovalInfo.add(t);
                        }
                    }
                }
            }
        }

        if (repeaterApprovalInfo.isEmpty()) {
            String currentNodeId = auditTask.getId();
            Map<String, NodeTempVariable> tempVariableMap = ((PreComputatorExecutionEntityImpl)execution).getTempVariableMap();
            NodeTempVariable var = tempVariableMap.get(currentNodeId);
            if (CollectionUtil.isNotEmpty(userIds)) {
                for (Long userId : userIds) {
                    // The backward walk starts at depth zero from the current node's record; if
                    // that node has no record, nothing is added.
                    getTransitionRepeaterInfo(var, userId, repeaterApprovalInfo, tempVariableMap,0);
                }
            }
            return repeaterApprovalInfo;
        } else {
            return repeaterApprovalInfo;
        }
    }
    /**
     * Depth-first walk backwards over predecessor ids. At each record it adds a nodeId,
     * resultNumber and assigneeId entry when the user is among the node's assignees, configuration
     * allows repeat approval for those assignees, and the user did not reject there. Visited
     * records are not tracked, so a node reachable by two paths can add the same entry twice.
     */
    private static void getTransitionRepeaterInfo(NodeTempVariable nodeVariable,Long userId,List<Map<String, String>> repeaterApprovalInfo,Map<String, NodeTempVariable> tempVariableMap,int enterCount) {
        // enterCount is incremented before each recursive call and shared across siblings, so with
        // three predecessors the calls receive 1, 2 and 3; the walk stops once the count passes
        // 20, limiting breadth as well as depth.
        if(enterCount>20) return;
        if (null != nodeVariable) {
            List<Long> assigneeIds = nodeVariable.getAssigneeId();
            boolean allowRepeaters = WfConfigurationUtil.getRepeaterApprovalConfig(assigneeIds);
            if (CollectionUtil.isNotEmpty(assigneeIds) && allowRepeaters && assigneeIds.contains(userId)) {
                Boolean judgeAssigneeIsReject = judgeAssigneeIsReject(nodeVariable, userId);
                // 若该用户在该节点下进行驳回操作，则不应该在后续节点进行免审查
                if(!judgeAssigneeIsReject){
                    Map<String, String> repeaterInfo = new HashMap<>();
                    repeaterInfo.put("nodeId", nodeVariable.getNodeId());
                    repeaterInfo.put("resultNumber", nodeVariable.getAuditNumber());
                    repeaterInfo.put("assigneeId", String.valueOf(userId));
                    repeaterApprovalInfo.add(repeaterInfo);
                }
            }
            Set<String> preNodeIds = nodeVariable.getPreNodeIds();
            for (String i : preNodeIds) {
                NodeTempVariable preNodeVariable = tempVariableMap.get(i);
                getTransitionRepeaterInfo(preNodeVariable, userId, repeaterApprovalInfo,tempVariableMap,++enterCount);
            }
        }
    }

    /**
     * Only Yunzhijia task elements are checked; any other element returns false. Their stored
     * comments for the process instance and node are scanned, and true is returned on the first
     * comment with decision type "reject" made by the user; no comments means false.
     */
    private static Boolean judgeAssigneeIsReject(NodeTempVariable nodeVariable, Long userId) {
        FlowElement currentFlowElement = nodeVariable.getCurrentFlowElement();
        if (currentFlowElement instanceof YunzhijiaTask) {
            Long processInstanceId = nodeVariable.getCurrentTask().getProcessInstanceId();
            CommentEntityManager commentEntityManager = Context.getProcessEngineConfiguration().getCommentEntityManager();
            List<CommentEntity> comments = commentEntityManager.findCommentsByProcessInstanceIdAndActivityId(processInstanceId, nodeVariable.getNodeId());
            if (CollectionUtil.isEmpty(comments)) {
                return Boolean.FALSE;
            }
            for (CommentEntity comment : comments) {
                String decisionType = comment.getDecisionType();
                Long assigneeId = comment.getUserId();
                if ("reject".equals(decisionType) && userId.equals(assigneeId)) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Returns the node's assignee ids joined with commas, or null when the node has no precomputed
     * record.
     */
    public static Object getNodeAssignee(String nodeId,ExecutionEntity execution) {
        Map<String, NodeTempVariable> tempVariableMap = ((PreComputatorExecutionEntityImpl)execution).getTempVariableMap();
        NodeTempVariable var = tempVariableMap.get(nodeId);
        if (var != null) {
            return WfUtils.listToString(var.getAssigneeId(), ",");
        }
        return null;
    }
    /**
     * Returns the recorded execution type, or null when the node has no record.
     */
    public static Object getExecutionType(String nodeId, ExecutionEntity execution) {
        Map<String, NodeTempVariable> tempVariableMap = ((PreComputatorExecutionEntityImpl)execution).getTempVariableMap();
        NodeTempVariable var = tempVariableMap.get(nodeId);
        if (var != null) {
            return var.getExecutionType();
        }
        return null;
    }

    /**
     * Each predecessor's assignees are appended after a comma and the first comma is then
     * stripped; predecessors with [1, 2] and [3] give ",1,2,3" and then "1,2,3". Returns null
     * without a record or without predecessors, and every predecessor id must have a record. An
     * empty string comes back when the built text is no longer than the single leading comma.
     */
    public static String getLastAssignee(String nodeId,ExecutionEntity execution) {
        Map<String, NodeTempVariable> tempVariableMap = ((PreComputatorExecutionEntityImpl)execution).getTempVariableMap();
        NodeTempVariable var = tempVariableMap.get(nodeId);
        if (var != null && !var.getPreNodeIds().isEmpty()) {
            StringBuilder sb=new StringBuilder();
            for (String pid : var.getPreNodeIds()) {
                List<Long> userIds = tempVariableMap.get(pid).getAssigneeId();
                sb.append(",").append(WfUtils.listToString(userIds, ","));
            }
            if (sb.length()>1) {
                return sb.substring(1);
            }else {
                return "";
            }
        }
        return null;
    }


    /**
     * Returns the recorded audit number, or null when the node has no record.
     */
    public static Object getNodeAuditNumber(String nodeId,ExecutionEntity execution) {
        Map<String, NodeTempVariable> tempVariableMap = ((PreComputatorExecutionEntityImpl)execution).getTempVariableMap();
        NodeTempVariable var = tempVariableMap.get(nodeId);
        if (var == null) return null;
        return var.getAuditNumber();
    }


    //----------------------custom script method---------------------------------------

    public Object getCurrentparticipant(ExecutionEntity execution) {
        // Script helper that reads the current node id from the transient variable
        // "percomputation_currentnode" and expects that node to already have a record in the map.
        String nodeId = (String) execution.getTransientVariable("percomputation_currentnode");
        Map<String, NodeTempVariable> tempVariableMap = ((PreComputatorExecutionEntityImpl)execution).getTempVariableMap();
        NodeTempVariable var = tempVariableMap.get(nodeId);
        return WfUtils.listToString(var.getAssigneeId(), ",");
    }



    /**
     * Creates or updates the node's record. When a record already exists it is changed in place,
     * so fields not set here, such as predecessor ids, are kept while these five values are
     * overwritten by each call.
     */
    public static void addNodeDesc(String nodeId, String auditNumber, String auditType, List<Long> assigneeId, String executionType, PreComputatorExecutionEntityImpl execution) {
        Map<String, NodeTempVariable> tempVariableMap = execution.getTempVariableMap();
        NodeTempVariable var = tempVariableMap.containsKey(nodeId) ? tempVariableMap.get(nodeId) : new NodeTempVariable();
        var.setNodeId(nodeId);
        var.setAssigneeId(assigneeId);
        var.setAuditNumber(auditNumber);
        var.setAuditType(auditType);
        var.setExecutionType(executionType);
        // The put is needed only for a new record; for an existing one it stores the same object
        // again.
        tempVariableMap.put(nodeId, var);
        logger.info(String.format("增加%s过程结果信息assigneeId=%s,auditNumber=%s,auditType=%s,executionType=%s",nodeId,assigneeId, auditNumber, auditType, executionType));
    }
}
