/*
 * A per-node record filled in while the precomputation walks a path. addPreNodeId fixes the node
 * id once and collects distinct predecessors in the order they arrive. The other fields are set
 * through accessors as the node's task, assignees and decision become known. The object is
 * serializable, but its task is not carried across serialization.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * What the precomputation learned about one node on its path: the nodes it came from, its task,
 * assignees and decision.
 */
public class NodeTempVariable implements Serializable {

    private static final long serialVersionUID = 1L;
    private String nodeId;
    /**
     * LinkedHashSet keeps the predecessors distinct and in the order they were reached.
     */
    private Set<String> preNodeIds = new LinkedHashSet<>();
    private FlowElement currentFlowElement;
    /**
     * Transient, so a copy made through serialization has no task.
     */
    private transient TaskEntity currentTask;
    /**
     * Never null: it starts as an empty list, and setAssigneeId replaces null with one.
     */
    private List<Long> assigneeId = new ArrayList<>();
    private String auditNumber;
    private String auditType;
    private String executionType;

    /**
     * Records that the path reached nodeId from preNodeId.
     */
    public void addPreNodeId(String nodeId, String preNodeId) {
        // The first call fixes the node id; later calls with a different nodeId do not change it.
        if (this.nodeId == null) {
            this.nodeId = nodeId;
        }
        // A null predecessor or a self-loop is not recorded. For example, addPreNodeId("B", "A")
        // followed by addPreNodeId("B", "B") leaves {A}.
        if (preNodeId != null && !preNodeId.equals(nodeId)) {
            preNodeIds.add(preNodeId);
        }
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Set<String> getPreNodeIds() {
        // Returns the live set, so changes made by the caller change this record.
        return preNodeIds;
    }

    public FlowElement getCurrentFlowElement() {
        return currentFlowElement;
    }

    public void setCurrentFlowElement(FlowElement currentFlowElement) {
        this.currentFlowElement = currentFlowElement;
    }

    public TaskEntity getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(TaskEntity currentTask) {
        this.currentTask = currentTask;
    }

    public List<Long> getAssigneeId() {
        return assigneeId;
    }

    public void setAssigneeId(List<Long> assigneeId) {
        // Null is stored as an empty list, so getAssigneeId never returns null.
        this.assigneeId = assigneeId == null ? new ArrayList<>() : assigneeId;
    }

    public String getAuditNumber() {
        return auditNumber;
    }

    public void setAuditNumber(String auditNumber) {
        this.auditNumber = auditNumber;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public String getExecutionType() {
        return executionType;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }
}
