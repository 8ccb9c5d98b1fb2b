/*
 * Takes a snapshot of a DelegateExecution as a serializable AgentExecution. The constructor copies
 * ids, keys, names, the variable map, the current flow element and the current task into fields,
 * and every getter reads only those fields. The current task is rebuilt as an AgentTaskImpl
 * through initTask, and getCurrentApprover later reads that task's participant set. The bill comes
 * from the execution's transient bill, falling back to the entity's own dynamic object, and
 * setVariable does nothing.
 */
package kd.bos.workflow.engine.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class AgentExecutionImpl implements AgentExecution, Serializable {

    private static final long serialVersionUID = 3684116039131540869L;
    private String businessKey;
    private String entityNumber;
    private Long currentTaskId;
    private AgentTaskImpl currentTask;
    private Long processDefinitionId;
    private Long processInstanceId;
    private WorkflowElementImpl currentFlowElement;
    /**
     * Starts as an empty map, so on an instance built from a null execution getVariable returns
     * null instead of throwing.
     */
    private Map<String, Object> variables = new HashMap<>();
    private Long startUserId;
    private String eventName;
    private String currentWfPlugin;
    private Long currentActInstId;
    private String activityId;
    private DynamicObject transientBill;

    public AgentExecutionImpl(DelegateExecution execution) {
        // With a null execution every field except variables stays null. That includes
        // currentTask, so getCurrentApprover then returns an empty list.
        if (execution == null) {
            return;
        }
        this.businessKey = execution.getBusinessKey();
        this.entityNumber = execution.getEntityNumber();
        this.currentTaskId = execution.getCurrentTaskId();
        this.processDefinitionId = execution.getProcessDefinitionId();
        this.processInstanceId = execution.getProcessInstanceId();
        // A new WorkflowElementImpl is created whatever getCurrentFlowElement returns, so
        // currentFlowElement is never null once a non-null execution is given.
        this.currentFlowElement = new WorkflowElementImpl(execution.getCurrentFlowElement());
        // The map returned by the execution replaces the empty default. getVariable and
        // getCurrentTaskResult assume this map is non-null.
        this.variables = execution.getVariables();
        this.startUserId = execution.getStartUserId();
        this.eventName = execution.getEventName();
        this.currentWfPlugin = execution.getCurrentWFPlugin();
        this.currentActInstId = execution.getCurrentActInstId();
        this.activityId = execution.getCurrentActivityId();
        // Uses the no-arg constructor plus initTask instead of AgentTaskImpl(AgentTask). As a
        // result the task's own execution field stays null and no further AgentExecutionImpl is
        // built from here. If the execution has no current task, initTask returns early, leaving
        // an empty but non-null task.
        this.currentTask = new AgentTaskImpl();
        this.currentTask.initTask(execution.getCurrentTask());
        setTransientBill(execution);
    }

    /**
     * Prefers the execution's explicit transient bill. Only when that is null and the execution is
     * an AbstractEntity is its getDynamicObject used; otherwise transientBill stays null.
     */
    private void setTransientBill(DelegateExecution execution) {
        transientBill = execution.getTransientBill();
        if (transientBill == null && execution instanceof AbstractEntity) {
            transientBill = ((AbstractEntity) execution).getDynamicObject();
        }
    }

    @Override
    public String getBusinessKey() {
        return businessKey;
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public Long getCurrentTaskId() {
        return currentTaskId;
    }

    @Override
    public AgentTask getCurrentTask() {
        return currentTask;
    }

    @Override
    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    @Override
    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    @Override
    public WorkflowElement getCurrentFlowElement() {
        return currentFlowElement;
    }

    public Object getVariable(String variableName) {
        return variables.get(variableName);
    }

    /**
     * Looks up the variable keyed by the enum constant's name(): a constant named X reads
     * variables.get("X"). A null result argument throws a NullPointerException.
     */
    public Object getCurrentTaskResult(WFTaskResultEnum result) {
        return variables.get(result.name());
    }

    /**
     * Always returns a new list, never null. It is empty when there is no task or the task finds
     * no participants, and otherwise holds the participant ids in the Set's iteration order. The
     * first call may query the workflow service through getParticipants.
     */
    public List<Long> getCurrentApprover() {
        List<Long> approverIds = new ArrayList<>();
        if (currentTask != null) {
            Set<Long> participants = currentTask.getParticipants();
            if (participants != null) {
                approverIds = new ArrayList<>(participants);
            }
        }
        return approverIds;
    }

    @Override
    public Long getStartUserId() {
        return startUserId;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    public String getCurrentWFPlugin() {
        return currentWfPlugin;
    }

    public Long getCurrentActInstId() {
        return currentActInstId;
    }

    public String getActivityId() {
        return activityId;
    }

    /**
     * Writes are ignored, so variables keeps only what was copied at construction.
     */
    public void setVariable(String variableName, Object value) {};

    @Override
    public DynamicObject getTransientBill() {
        return transientBill;
    }

}
