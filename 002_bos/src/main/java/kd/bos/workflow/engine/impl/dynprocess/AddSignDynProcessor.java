package kd.bos.workflow.engine.impl.dynprocess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFException;

/**
 * An add-sign: a new approval node for the signers named in the execution's "addsigninfo".
 * Before the node ("addsignbefore") the signers approve first and the flow then returns to the
 * node; after it ("addsignafter") the node's outgoing flows leave from the new node instead.
 */
public class AddSignDynProcessor extends DynProcessAbstractProcessor {

    private final boolean before;

    public AddSignDynProcessor(boolean before) {
        this.before = before;
    }

    @Override
    public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel,
            BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params) {
        String info = (String) execution.getVariable("addsigninfo");
        if (WfUtils.isEmpty(info)) {
            throw new WFException("add-sign without addsigninfo on node " + flowNodeId);
        }
        AddSignInfo addSignInfo = SerializationUtils.fromJsonString(info, AddSignInfo.class);
        FlowNode node = (FlowNode) newBpmnModel.getFlowElement(flowNodeId);
        FlowElement signTask = DynProcessProcessorUtil.createBaseDynamicUserEvent(execution, newBpmnModel,
                addSignInfo.getUserIds());
        if (before) {
            SequenceFlow toSigners = DynProcessProcessorUtil.createBaseDynamicSequenceFlow(flowNodeId, signTask.getId(), newBpmnModel);
            DynProcessProcessorUtil.createBaseDynamicSequenceFlow(signTask.getId(), flowNodeId, newBpmnModel);
            return toSigners;
        }
        // After the node: its outgoing flows now start at the signers' node.
        List<SequenceFlow> outgoing = new ArrayList<>(node.getOutgoingFlows());
        for (SequenceFlow flow : outgoing) {
            flow.setSourceRef(signTask.getId());
            flow.setSourceFlowElement(signTask);
        }
        node.getOutgoingFlows().clear();
        ((FlowNode) signTask).getOutgoingFlows().addAll(outgoing);
        return DynProcessProcessorUtil.createBaseDynamicSequenceFlow(flowNodeId, signTask.getId(), newBpmnModel);
    }
}
