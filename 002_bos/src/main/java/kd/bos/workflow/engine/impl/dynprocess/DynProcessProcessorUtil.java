package kd.bos.workflow.engine.impl.dynprocess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Building blocks of dynamic changes: new flows and approval nodes wired into a model.
 */
public class DynProcessProcessorUtil {

    private static final String DYNPARTICIPANT = "dynParticipant";

    private DynProcessProcessorUtil() {
    }

    /** An element id not yet used in the model: prefix1, prefix2, ... */
    public static String newElementId(BpmnModel bpmnModel, String prefix) {
        // Takes the lowest free number: with DynUserTask1 and DynUserTask2 present the result is
        // DynUserTask3; with only DynUserTask2 present it is DynUserTask1.
        int i = 1;
        while (bpmnModel.getFlowElement(prefix + i) != null) {
            i++;
        }
        return prefix + i;
    }

    /**
     * A dynamic flow from source to target, added to the model's main process and linked to both
     * nodes.
     */
    public static SequenceFlow createBaseDynamicSequenceFlow(String sourceRef, String targetRef, BpmnModel bpmnModel) {
        SequenceFlow flow = new SequenceFlow();
        flow.setId(newElementId(bpmnModel, "DynSequenceFlow"));
        flow.setType("SequenceFlow");
        flow.setDynamic(true);
        flow.setSourceRef(sourceRef);
        flow.setTargetRef(targetRef);
        // A source or target not in the model gives null; the flow is still added but linked to no
        // node.
        FlowElement source = bpmnModel.getFlowElement(sourceRef);
        FlowElement target = bpmnModel.getFlowElement(targetRef);
        flow.setSourceFlowElement(source);
        flow.setTargetFlowElement(target);
        if (source instanceof FlowNode) {
            ((FlowNode) source).getOutgoingFlows().add(flow);
        }
        if (target instanceof FlowNode) {
            ((FlowNode) target).getIncomingFlows().add(flow);
        }
        bpmnModel.getMainProcess().addFlowElement(flow);
        return flow;
    }

    /**
     * A dynamic approval node for the given users, added to the model's main process. The users are
     * recorded as the node's dynamic participants on the execution.
     */
    public static UserTask createBaseDynamicUserEvent(ExecutionEntity execution, BpmnModel bpmnModel, List<Long> userIds) {
        return createBaseDynamicUserEvent(execution, bpmnModel, userIds, "UserTask");
    }

    /** The same with a node of the given approval stencil type (a joint-review "YunzhijiaTask"). */
    public static UserTask createBaseDynamicUserEvent(ExecutionEntity execution, BpmnModel bpmnModel, List<Long> userIds,
            String stencilType) {
        Map<String, Object> config = new HashMap<>();
        // The id is chosen first so the itemId in the settings matches the id set on the node.
        String id = newElementId(bpmnModel, "DynUserTask");
        config.put("is_dynamic_node", Boolean.TRUE);
        config.put("itemId", id);
        initBillInfo(execution, config);
        String modelType = GraphCodecUtils.getModelTypeByProcessType(bpmnModel.getMainProcess().getProcessType());
        // The stencil's default element is taken to be a UserTask.
        UserTask userTask = (UserTask) GraphCodecUtils.getDefaultElement(modelType, stencilType, bpmnModel, config);
        userTask.setId(id);
        userTask.setDynamic(true);
        bpmnModel.getMainProcess().addFlowElement(userTask);
        // Records the signers only after the node is in the model, under the node's final id.
        addDynParticipant(execution, id, userIds);
        return userTask;
    }

    /** Puts the bill of the execution (entity number and id) into a node's creation settings. */
    public static void initBillInfo(ExecutionEntity execution, Map<String, Object> config) {
        // Without an execution the settings get no bill information.
        if (execution == null) {
            return;
        }
        config.put("entityNumber", execution.getEntityNumber());
        config.put("businessKey", execution.getBusinessKey());
        config.put("processInstanceId", execution.getProcessInstanceId());
    }

    @SuppressWarnings("unchecked")
    private static void addDynParticipant(ExecutionEntity execution, String nodeId, List<Long> userIds) {
        // Without users the node is still created, but no participant entry is recorded.
        if (execution == null || userIds == null || userIds.isEmpty()) {
            return;
        }
        // The variable holds a JSON list of entries such as
        // {"nodeId":"DynUserTask1","userIds":"101,102"}; a new entry is appended and earlier ones
        // are kept.
        String value = (String) execution.getVariable(DYNPARTICIPANT);
        List<Map<String, Object>> parts = WfUtils.isEmpty(value) ? new ArrayList<>()
                : (List<Map<String, Object>>) SerializationUtils.fromJsonString(value, List.class);
        Map<String, Object> part = new HashMap<>();
        part.put("nodeId", nodeId);
        part.put("userIds", WfUtils.listToString(userIds, ","));
        parts.add(part);
        execution.setVariable(DYNPARTICIPANT, SerializationUtils.toJsonString(parts));
    }
}
