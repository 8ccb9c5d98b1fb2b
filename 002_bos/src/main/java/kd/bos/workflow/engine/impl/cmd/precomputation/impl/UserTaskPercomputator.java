/*
 * Simulates how a process instance would pass through a user task during pre-computation,
 * recording each node's outcome instead of creating real work. through resolves the node's task
 * and participants, then records either a manual-handling result that halts the calculation, a
 * skip result, or an approval result. doApprove and setApprovalResult write that outcome through
 * PercomputatorUtils and the inherited addNodeResult. getNextNodes sends routing back to a
 * rejected-from node when the rejection conditions hold, and otherwise defers to the parent class.
 * Per-node state lives in the execution's temp-variable map keyed by node id, while inherited
 * fields result, model, prepareNode and process steer the decisions.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.precomputation.NodeTempVariable;
import kd.bos.workflow.engine.impl.cmd.precomputation.PercomputatorUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public class UserTaskPercomputator extends DefaultPrecomputatorCmd {

    public UserTaskPercomputator(Long procinstId) {
        super(procinstId);
    }

    /**
     * Handles one user task in the pre-computation walk. The task is resolved and stored before
     * participants are computed, because the participant calculator is handed the execution and
     * the skip condition is evaluated against the task.
     */
    @Override
    public void through(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {
        // 获取预计算上下文
        PreComputatorExecutionEntityImpl preExecution = (PreComputatorExecutionEntityImpl) execution;
        Map<String, NodeTempVariable> tempVariableMap = preExecution.getTempVariableMap();
        // Reuses the node's entry if an earlier visit stored one, and otherwise creates a new one;
        // putIfAbsent then registers a new entry so later steps on the same node work on the same
        // object.
        NodeTempVariable nodeTempVariable = tempVariableMap.containsKey(flowNode.getId()) ? tempVariableMap.get(flowNode.getId()) : new NodeTempVariable();
        tempVariableMap.putIfAbsent(flowNode.getId(), nodeTempVariable);
        // 当前节点
        nodeTempVariable.setCurrentFlowElement(flowNode);
        // 获取任务节点
        UserTask userTask = (UserTask) flowNode;
        String flowNodeId = userTask.getId();

        // 参与人
        List<Long> participants = new ArrayList<>();
        // 处理参与人
        TaskEntity task = execution.getCurrentTask();
        // 当任务未创建时,手动创建
        if (task == null || !task.getTaskDefinitionKey().equals(flowNodeId)) {
            task = PercomputatorUtils.getNodeTask(flowNode, execution);
            logger.info(String.format("\u521b\u5efa\u8282\u70b9%s\u7684\u4efb\u52a1", flowNodeId));
        }
        // 任务为空时，中断流转
        if (task == null) {
            logger.info("\u4efb\u52a1\u4e3a\u7a7a\uff0c\u505c\u6b62\u6d41\u8f6c\uff01");
            stopContinue();
            return;
        }
        // 设置任务
        nodeTempVariable.setCurrentTask(task);
        // 保存预计算上下文
        execution.setTransientVariable("percomputation_currentnode", flowNode.getId());
        task.setTransientVariable("percomputation_ctx", tempVariableMap);
        execution.setCurrentTaskOnly(task);
        // 当前节点以人工处理离开，停止计算
        if (task.getExecution() instanceof ExecutionEntityImpl) {
            // Rebinds the task to the pre-computation execution before any result is written.
            task.setExecution(execution);
            // 获取同意决策项
            DecisionOption approveDecision = getApproveDecision(userTask);
            // 执行方式
            String processMode = "byHand";
            participants.addAll(task.getParticipants());
            logger.info(String.format("%s\u4e3a\u5f53\u524d\u8282\u70b9\uff0c\u4ee5\u4eba\u5de5\u5904\u7406\u79bb\u5f00\uff0c\u53c2\u4e0e\u4eba=\u5904\u7406\u4eba=%s\uff0c\u6267\u884c\u7c7b\u578b%s\uff0c\u51b3\u7b56\u9879%s",
                    flowNodeId, WfUtils.listToString(participants, ","), processMode, approveDecision == null ? null : approveDecision.getNumber()));
            // The same list serves as both the participants and the assignees.
            setApprovalResult(userTask, participants, participants, approveDecision, processMode, execution);
            // 停止计算
            stopCalculator(userTask);
        } else {
            try {
                // 是否提交节点
                boolean isSubmitNode = isSubmit(userTask);
                // For a submit node fed directly by the start event, while the inherited result
                // already holds entries, the creator is the only participant and the calculator is
                // not consulted.
                if (isSubmitNode && !result.isEmpty()) {
                    // 人工节点第一个参与人是发起人
                    participants.add(execution.getCreatorId());
                    logger.info(String.format("\u7b2c\u4e00\u4e2a\u4eba\u5de5\u8282\u70b9\u53c2\u4e0e\u4eba\u8bbe\u7f6e\u4e3a\u53d1\u8d77\u4eba%s", execution.getCreatorId()));
                } else {
                    // Otherwise participants come from the engine's participant calculator; a
                    // submit node that yields nobody falls back to the creator when one is known.
                    ParticipantCalculator participantCalculator = commandContext.getProcessEngineConfiguration().getParticipantCalculator();
                    // 获取参与人
                    participants = participantCalculator.getUserIds(execution.getProcessInstanceId(), flowNodeId, execution.getBusinessKey(), execution, false);
                    logger.info(String.format("\u8ba1\u7b97\u51fa\u53c2\u4e0e\u4eba\u4e3a%s", WfUtils.listToString(participants, ",")));
                    if (participants.isEmpty() && isSubmitNode && execution.getCreatorId() != null) {
                        participants.add(execution.getCreatorId());
                        logger.info(String.format("\u63d0\u4ea4\u8282\u70b9\u8ba1\u7b97\u4e0d\u5230\u53c2\u4e0e\u4eba\uff0c\u53c2\u4e0e\u4eba\u5e94\u8be5\u4e3a\u5355\u636e\u521b\u5efa\u4eba%s", execution.getCreatorId()));
                    }
                    if (participants.isEmpty()) {
                        logger.info("\u8282\u70b9" + flowNode.getName() + "(" + flowNode.getNumber() + ")" + "\u672a\u627e\u5230\u53c2\u4e0e\u4eba");
                    }
                }
            } catch (Exception e) {
                logger.error(WfUtils.getExceptionStacktrace(e));
            }

            // Allow-none is true only when the node has participant settings and those settings
            // permit no participants.
            TaskBehaviorUtil.updateParticipantVariable(task, participants, userTask.getParticipant() != null && userTask.getParticipant().isAllowNoneParticipant());
            // Example: with no skip condition, skipNodeWithoutPart on and zero participants, the
            // node gets a skip result. With the same settings and one participant, it goes to
            // doApprove.
            if (isSkipTask(userTask, task, participants)) {
                logger.info("\u8bbe\u7f6e\u8df3\u8fc7\u7ed3\u679c");
                setSkipResult(flowNode, participants, execution);
            } else {
                logger.info("\u8bbe\u7f6e\u4eba\u4e3a\u5ba1\u6279\u7ed3\u679c");
                // 获取同意决策项
                DecisionOption approveDecision = getApproveDecision(userTask);
                // 设置节点处理结果
                doApprove(userTask, task, execution, participants, approveDecision);
            }
        }
    }

    /**
     * Writes two records: a node description that keeps the caller's execution type, then a node
     * result whose status may differ. Example: a submit node processed byHand is described as
     * byHand but gets status skip. When model is stopWhenFirstApprove and prepareNode holds the
     * node id, the status is current instead.
     */
    protected void setApprovalResult(FlowElement flowNode, List<Long> participants, List<Long> assigneeIds,
                                     DecisionOption adapterDecision, String executionType, ExecutionEntity execution) {
        // A node with no decision options is recorded with no decision number.
        String decisionNumber = adapterDecision == null ? null : adapterDecision.getNumber();
        PercomputatorUtils.addNodeDesc(flowNode.getId(), decisionNumber, "approve",
                assigneeIds, executionType, (PreComputatorExecutionEntityImpl) execution);
        // 提交节点跳过
        executionType = isSubmit(flowNode) ? "skip" : executionType;
        String status = ("stopWhenFirstApprove".equals(model) && prepareNode.contains(flowNode.getId())) ? "current" : executionType;
        addNodeResult(flowNode, participants, decisionNumber, status);
    }

    /**
     * Reject handling applies when the rejectBackToNode variable equals the string "true". It also
     * applies when the node returns to rejected activities, the current task's handle state is
     * dismissed and a current activity instance id exists. Every other case uses the parent's
     * routing.
     */
    @Override
    public List<FlowNode> getNextNodes(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {
        // 审批节点，获取当前任务对应的节点
        UserTask userTask = (UserTask) flowNode;
        Object rejectBackToNode = execution.getVariable("rejectBackToNode");
        boolean isRejectBackToNode = rejectBackToNode != null && "true".equals(rejectBackToNode);
        // 处理驳回逻辑
        TaskEntity currentTask = execution.getCurrentTask();
        Long currentActInstId = execution.getCurrentActInstId();
        if (isRejectBackToNode
                || (userTask.isBackRejectedActivity()
                && currentTask != null
                && "dismissed".equals(currentTask.getHandleState())
                && WfUtils.isNotEmpty(currentActInstId))) {
            TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
            String rejectNodeId = "";
            if (isRejectBackToNode) {
                // 如果设置了驳回回本节点，则下一节点为驳回关联的任务对应的节点
                execution.setVariable("rejectBackToNode", null);
                rejectNodeId = taskHelper.getRejectIdForRejectBackToNode(commandContext, currentTask);
            } else {
                rejectNodeId = taskHelper.getRejectNodeId(execution.getProcessInstanceId(), currentActInstId);
            }
            // A blank reject node id returns this list empty, so no next node is followed.
            List<FlowNode> nextNodes = new ArrayList<>(1);
            if (StringUtils.isNotBlank(rejectNodeId)) {
                FlowNode f = (FlowNode) process.getFlowElement(rejectNodeId);
                // The execution's current activity id is checked against the target node's reject
                // options.
                Boolean isRejectNode = rejectBackToNodeIsCurrentNode(execution.getActivityId(),f);
                Boolean join = f.getJoin();
                // Only a non-join target whose reject options point back at the current activity
                // is taken directly. For that target, a through result with no participants and an
                // empty decision is recorded first.
                if (join || !isRejectNode) {
                    // 会签或驳回目标不是当前节点时走默认路由
                    return super.getNextNodes(commandContext, execution, flowNode);
                }
                // 记录通过结果
                addNodeResult(f, Collections.emptyList(), "", "through");
                // 驱动流转到被驳回节点
                nextNodes.add(f);
            }
            return nextNodes;
        } else {
            return super.getNextNodes(commandContext, execution, flowNode);
        }
    }

    /**
     * 判断被驳回节点的驳回选项是否指向当前节点
     */
    private Boolean rejectBackToNodeIsCurrentNode(String rejectNodeId, FlowNode f) {
        // The first argument receives the execution's current activity id from getNextNodes. The
        // method returns true if any reject-type decision option of f lists that id among its
        // reject options; once true, the result stays true for the rest of the loop.
        List<DecisionOption> decisionOptions = f.getDecisionOptions();
        Boolean result = false;
        if(CollectionUtil.isNotEmpty(decisionOptions)){
            for (DecisionOption decision : decisionOptions) {
                String auditType = decision.getAuditType();
                if ("reject".equals(auditType)) {
                    List<SelectNodesModel> rejectOptions = decision.getRejectOptions();
                    if(CollectionUtil.isNotEmpty(rejectOptions)){
                        for (SelectNodesModel selectNodesModel : rejectOptions) {
                            result = result || rejectNodeId.equals(selectNodesModel.getItemId());
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * 处理人工节点的审批结果
     */
    public void doApprove(UserTask userTask, TaskEntity task, ExecutionEntity execution, List<Long> participants, DecisionOption approveDecision) {
        // 以人工处理离开
        setApprovalResult(userTask, participants, participants, approveDecision, "byHand", execution);
        // A submit node keeps the calculation going only while the inherited result already holds
        // entries; any other node stops the calculation after its approval is recorded.
        if (!isSubmit(userTask) || result.isEmpty()) {
            // 停止计算
            stopCalculator(userTask);
        }
    }

    /**
     * 是否跳过审批节点
     */
    protected boolean isSkipTask(UserTask userTask, TaskEntity task, List<Long> userIds) {
        // A usable skip condition decides on its own; the empty-participant rule is checked only
        // when no condition is available.
        if (ConditionUtil.isConditionAvailable(userTask.getSkipCondition())) {
            return ConditionUtil.hasTrueCondition(userTask.getSkipCondition(), task, "percomputator-isSkipTask");
        } else {
            return userTask.getParticipant() != null && userTask.getParticipant().isSkipNodeWithoutPart() && userIds.isEmpty();
        }
    }

    /**
     * 是否为开始事件直接连接的提交节点
     */
    private Boolean isSubmit(FlowElement userTask) {
        // Gives true when the element is a user task with at least one non-null, non-dynamic
        // incoming flow whose source is a StartEvent; any other element type gives false.
        boolean first = false;
        if (BpmnModelUtil.instanceofUserTask(userTask.getType())) {
            if (((UserTask) userTask).getIncomingFlows() != null) {
                for (SequenceFlow seq : ((UserTask) userTask).getIncomingFlows()) {
                    if (seq != null && !seq.isDynamic()
                            && seq.getSourceFlowElement() instanceof StartEvent) {
                        first = true;
                        break;
                    }
                }
            }
        }
        return first;
    }

    protected DecisionOption getApproveDecision(UserTask userTask) {
        // Takes the first configured decision option as the approve decision and returns null for
        // an empty list; setApprovalResult then records a null decision number.
        List<DecisionOption> options = userTask.getDecisionOptions();
        return options.isEmpty() ? null : options.get(0);
    }

}
