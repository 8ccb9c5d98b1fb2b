/*
 * Decides whether a task node can keep rejecting during a split reject. It returns true only if
 * four things hold: the node is an AuditTask with dynamic reject enabled, its fork-join model
 * names a latest fork node, and ForkJoinUtils finds a cycle for that fork and then a non-empty
 * join-node reject key for that fork and cycle. A missing input, execution, element or model gives
 * false.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 判断会签任务在拆分驳回到指定环节中能否接着进行驳回
 */
public class JudgeForkTaskCanRejectCmd implements Command<Boolean> {

    private Long processInstanceId;

    private String taskdefinitionkey;

    public JudgeForkTaskCanRejectCmd(Long processInstanceId, String taskdefinitionkey) {
        this.processInstanceId = processInstanceId;
        this.taskdefinitionkey = taskdefinitionkey;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        // Null or empty inputs return false before any lookup.
        if (WfUtils.isEmpty(this.processInstanceId) || WfUtils.isEmpty(this.taskdefinitionkey)) {
            return Boolean.FALSE;
        }
        boolean result = false;
        // Looks up the execution whose id equals the given process instance id; none found gives
        // false.
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(this.processInstanceId);
        if (execution != null) {
            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
            Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
            // A null element passes the cast and then fails the instanceof check below, giving
            // false.
            FlowNode node = (FlowNode) process.getFlowElement(this.taskdefinitionkey);
            if (node instanceof AuditTask && ((AuditTask) node).isDynamicReject()) {
                NodeForkJoinModel model = models.get(this.taskdefinitionkey);
                if (model != null && WfUtils.isNotEmpty(model.getLatestForkNode())) {
                    String forkNodeId = model.getLatestForkNode();
                    // The fork node id and the cycle computed from this execution together key the
                    // reject-key lookup; a non-empty key is the only thing that sets the result to
                    // true.
                    int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId, execution);
                    String rejectKey = ForkJoinUtils.getJoinNodeRejectKey(forkNodeId, cycle, execution);
                    if (WfUtils.isNotEmpty(rejectKey)) {
                        result = Boolean.TRUE;
                    }
                }
            }
        }
        return result;
    }

}
