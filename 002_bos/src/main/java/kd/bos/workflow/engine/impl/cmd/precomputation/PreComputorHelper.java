package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * Links the running engine to the precomputation: node behaviours report the tasks they create,
 * and callers ask what comes after a node.
 */
public class PreComputorHelper {

    /**
     * Only static methods; no instances.
     */
    private PreComputorHelper() {
    }

    /**
     * Called by a task behaviour after it created a task. While a precomputation runs, the task
     * carries the node variables under "percomputation_ctx"; the node's assignees are then taken
     * from the task's participants. In a normal run this does nothing.
     */
    @SuppressWarnings("unchecked")
    public static void doPreComputorFromActivityBehavior(Long processInstanceId, String operationType, FlowNode flowNode,
            TaskEntity task) {
        if (task == null || flowNode == null) {
            return;
        }
        // Only a precomputation leaves a Map here. Any other value, or none, means a normal run,
        // and the task is left untouched.
        Object ctx = task.getTransientVariable("percomputation_ctx");
        if (!(ctx instanceof Map)) {
            return;
        }
        // Unchecked: keys are node ids and values NodeTempVariable. A map holding other values
        // throws ClassCastException on the get below.
        Map<String, NodeTempVariable> tempVariableMap = (Map<String, NodeTempVariable>) ctx;
        // The variable is created on the first report of a node and reused after that. The map is
        // shared with the precomputation, so it sees every change.
        NodeTempVariable var = tempVariableMap.get(flowNode.getId());
        if (var == null) {
            var = new NodeTempVariable();
            var.setNodeId(flowNode.getId());
            tempVariableMap.put(flowNode.getId(), var);
        }
        var.setCurrentFlowElement(flowNode);
        var.setCurrentTask(task);
        // Assignees are replaced only for OPERATION_TYPE_THROUGH. Other operation types keep what
        // was set before.
        if (DefaultPrecomputatorCmd.OPERATION_TYPE_THROUGH.equals(operationType)) {
            List<Long> userIds = new ArrayList<>();
            List<IdentityLinkEntity> links = task.getIdentityLinks();
            if (links != null) {
                for (IdentityLinkEntity link : links) {
                    // Null user ids are skipped and repeats are kept once, in link order. A task
                    // without links yields an empty list, which still replaces earlier assignees.
                    if (link.getUserId() != null && !userIds.contains(link.getUserId())) {
                        userIds.add(link.getUserId());
                    }
                }
            }
            var.setAssigneeId(userIds);
        }
    }

    /**
     * The first node the precomputation finds after currentNodeId, as a map of nodeId, nodeName,
     * nodeType, assignee and assigneeName; empty when nothing follows.
     */
    public static Map<String, Object> getAfterPreComputorRecordItem(Long processInstanceId, Long processDefinitionId,
            DynamicObject entityObj, CommandContext commandContext, String currentNodeId) {
        Map<String, Object> ret = new HashMap<>();
        // Every call runs a full precomputation in MODEL_DEFAULT.
        IPreComputorRecord record = new DefaultPrecomputatorCmd(processDefinitionId, processInstanceId, entityObj,
                DefaultPrecomputatorCmd.MODEL_DEFAULT).execute(commandContext);
        if (record == null || record.getPcrData() == null) {
            return ret;
        }
        Map<String, IPreComputorRecordItem> byId = new HashMap<>();
        for (IPreComputorRecordItem item : record.getPcrData()) {
            if (item.getNodeId() != null) {
                // Items without a node id can't be looked up. For a repeated node id, the later
                // item wins.
                byId.put(item.getNodeId(), item);
            }
        }
        IPreComputorRecordItem current = byId.get(currentNodeId);
        if (current == null || current.getNextNodeId() == null) {
            return ret;
        }
        // Next ids are tried in order. The first one that leads to a non-edge node fills the
        // result, and the rest are ignored.
        for (String nextId : current.getNextNodeId()) {
            IPreComputorRecordItem next = byId.get(nextId);
            // Edges are items too; the next node is the target behind them.
            while (next != null && DefaultPrecomputatorCmd.NODETYPE_EDGE.equals(next.getNodeType())
                    && next.getNextNodeId() != null && !next.getNextNodeId().isEmpty()) {
                next = byId.get(next.getNextNodeId().get(0));
            }
            if (next != null && !DefaultPrecomputatorCmd.NODETYPE_EDGE.equals(next.getNodeType())) {
                ret.put("nodeId", next.getNodeId());
                ret.put("nodeName", next.getNodeName());
                ret.put("nodeType", next.getNodeType());
                ret.put("assignee", next.getAssignee());
                ret.put("assigneeName", next.getAssigneeName());
                break;
            }
        }
        return ret;
    }
}
