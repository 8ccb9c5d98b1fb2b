package kd.bos.workflow.engine.impl.dynprocess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFException;

/**
 * An add-sign: a new approval node for the signers named in the execution's "addsigninfo" (one
 * node per signer, in a row, when they sign one after another; a joint-review node, where each
 * signer votes, when they review jointly).
 * Before the node ("addsignbefore") the signers approve first and the flow then returns to the
 * node; after it ("addsignafter") the node's outgoing flows leave from the new node instead.
 */
public class AddSignDynProcessor extends DynProcessAbstractProcessor {

    /**
     * True for "addsignbefore", false for "addsignafter".
     */
    private final boolean before;

    public AddSignDynProcessor(boolean before) {
        this.before = before;
    }

    @Override
    public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel,
            BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params) {
        String info = (String) execution.getVariable("addsigninfo");
        if (WfUtils.isEmpty(info)) {
            // Fails the command rather than adding a node without signers.
            throw new WFException("add-sign without addsigninfo on node " + flowNodeId);
        }
        AddSignInfo addSignInfo = SerializationUtils.fromJsonString(info, AddSignInfo.class);
        FlowNode node = (FlowNode) newBpmnModel.getFlowElement(flowNodeId);
        // one node for all signers together, or one after another ("seq"), each deciding as the
        // node they were added to: its name and decisions
        List<List<Long>> groups = new ArrayList<>();
        // Joint review builds a "YunzhijiaTask", which the cast below relies on.
        boolean joint = "yzj".equals(addSignInfo.getAddSignDealType());
        // "seq" gives one group per signer: signers A, B, C become three nodes, A then B then C.
        // Any other type puts all signers in one node.
        if ("seq".equals(addSignInfo.getAddSignDealType())) {
            for (Long userId : addSignInfo.getUserIds()) {
                groups.add(Collections.singletonList(userId));
            }
        } else {
            groups.add(addSignInfo.getUserIds());
        }
        UserTask first = null;
        UserTask signTask = null;
        for (List<Long> userIds : groups) {
            UserTask next = DynProcessProcessorUtil.createBaseDynamicUserEvent(execution, newBpmnModel, userIds,
                    joint ? "YunzhijiaTask" : "UserTask");
            if (joint) {
                // a joint review: the signers vote by its rule (one vote veto or pass by one)
                ((YunzhijiaTask) next).setBusinessModel(addSignInfo.getYzjType());
            }
            next.setName(node.getName());
            // The node being signed at is taken to be a UserTask.
            next.setDecisionOptions(((UserTask) node).getDecisionOptions());
            // The first new node is kept so the node can link to it; each later one is linked from
            // the node before it.
            if (signTask == null) {
                first = next;
            } else {
                DynProcessProcessorUtil.createBaseDynamicSequenceFlow(signTask.getId(), next.getId(), newBpmnModel);
            }
            signTask = next;
        }
        if (before) {
            // The flow to the signers is the one the execution leaves by this time.
            SequenceFlow toSigners = DynProcessProcessorUtil.createBaseDynamicSequenceFlow(flowNodeId, first.getId(), newBpmnModel);
            // the way to the signers serves this pass only: back from them the node leaves by its own flows
            node.getOutgoingFlows().remove(toSigners);
            // Back from the last signers' node to the node, which is then reached again.
            DynProcessProcessorUtil.createBaseDynamicSequenceFlow(signTask.getId(), flowNodeId, newBpmnModel);
            return toSigners;
        }
        // After the node: its outgoing flows now start at the last signers' node.
        List<SequenceFlow> outgoing = new ArrayList<>(node.getOutgoingFlows());
        for (SequenceFlow flow : outgoing) {
            flow.setSourceRef(signTask.getId());
            flow.setSourceFlowElement(signTask);
        }
        node.getOutgoingFlows().clear();
        signTask.getOutgoingFlows().addAll(outgoing);
        // Added after the clear, so the flow to the signers is the node's only outgoing flow.
        return DynProcessProcessorUtil.createBaseDynamicSequenceFlow(flowNodeId, first.getId(), newBpmnModel);
    }
}
