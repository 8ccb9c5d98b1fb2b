package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.exception.WFException;

/**
 * A jump: a new flow from the node straight to the chosen next node (params "nextnodeid", else the
 * node named by the execution's next-node variable). The flow serves this jump only: it is not
 * one of the node's outgoing flows, so it is not stored as a change of the instance either.
 */
public class SequenceFlowDynProcessor extends DynProcessAbstractProcessor {

    /**
     * Precondition: newBpmnModel holds flowNodeId as a FlowNode, or the cast after the flow is
     * built fails. The returned flow is the only reference to it once it is removed from the node.
     */
    @Override
    public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel,
            BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params) {
        // The params value wins. The execution's next-node variable is read only when "nextnodeid"
        // is missing or empty.
        String nextNodeId = (String) params.get("nextnodeid");
        if (WfUtils.isEmpty(nextNodeId)) {
            nextNodeId = DynamicFlowUtil.getCustomNextNodeId(execution);
        }
        // A target absent from newBpmnModel fails here, before any flow is built, so the model is
        // left unchanged.
        if (WfUtils.isEmpty(nextNodeId) || newBpmnModel.getFlowElement(nextNodeId) == null) {
            throw new WFException(String.format("dynamic flow from %s: next node %s not found", flowNodeId, nextNodeId));
        }
        SequenceFlow flow = DynProcessProcessorUtil.createBaseDynamicSequenceFlow(flowNodeId, nextNodeId, newBpmnModel);
        // the flow serves this jump only: the node later leaves by its own flows
        ((FlowNode) newBpmnModel.getFlowElement(flowNodeId)).getOutgoingFlows().remove(flow);
        return flow;
    }
}
