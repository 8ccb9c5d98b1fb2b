/*
 * Adds a termination to a running instance's model: a dynamic end event, whose end type comes from
 * the execution's dynamic type, and a dynamic flow from the node to it.
 */
package kd.bos.workflow.engine.impl.dynprocess;

import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;

/**
 * A termination: a new end event after the node, of the end type the termination reason calls
 * for, and a flow to it.
 */
public class TerminateEventDynProcessor extends DynProcessAbstractProcessor {

    @Override
    public SequenceFlow createDynProcess(ExecutionEntity execution, String flowNodeId, BpmnModel newBpmnModel,
            BpmnModel dynBpmnModel, Process dynProcess, Map<String, BpmnModel> mulBpmnModel, Map<String, Object> params) {
        EndEvent endEvent = new EndEvent();
        // The first free id is taken; for example, if DynEndEvent1 exists, this event becomes
        // DynEndEvent2.
        endEvent.setId(DynProcessProcessorUtil.newElementId(newBpmnModel, "DynEndEvent"));
        endEvent.setType("EndEvent");
        endEvent.setDynamic(true);
        endEvent.setEndType(DynamicFlowUtil.getEndTypeByDynType(DynamicFlowUtil.getDynamicType(execution)));
        // The event must be in the model before the flow is built, because the flow looks its
        // target up by id to link its incoming flows.
        newBpmnModel.getMainProcess().addFlowElement(endEvent);
        // This flow stays among the node's outgoing flows, so the helper stores it with the
        // change, unlike a jump's flow.
        return DynProcessProcessorUtil.createBaseDynamicSequenceFlow(flowNodeId, endEvent.getId(), newBpmnModel);
    }
}
