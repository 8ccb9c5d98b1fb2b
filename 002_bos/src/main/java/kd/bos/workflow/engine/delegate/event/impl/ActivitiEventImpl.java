/*
 * Fields common to every engine event: a required type and the nullable execution, process
 * instance, process definition and business key, which subclasses and the event builder fill in
 * through setters.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * Base event: its type and the execution, process instance, definition and bill it concerns.
 */
public class ActivitiEventImpl implements ActivitiEvent {

    protected ActivitiEventType type;
    protected Long executionId;
    protected Long processInstanceId;
    protected Long processDefinitionId;
    protected String businessKey;

    public ActivitiEventImpl(ActivitiEventType type) {
        // All ids start null, and no constructor sets the business key.
        this(type, null, null, null);
    }

    public ActivitiEventImpl(ActivitiEventType type, Long executionId, Long processInstanceId, Long processDefinitionId) {
        // The type is checked only here; setType accepts null, and the dispatcher later rejects an
        // event whose type is null.
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        this.type = type;
        this.executionId = executionId;
        this.processInstanceId = processInstanceId;
        this.processDefinitionId = processDefinitionId;
    }

    @Override
    public ActivitiEventType getType() {
        return type;
    }

    public void setType(ActivitiEventType type) {
        this.type = type;
    }

    @Override
    public Long getExecutionId() {
        return executionId;
    }

    public void setExecutionId(Long executionId) {
        this.executionId = executionId;
    }

    @Override
    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    @Override
    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public String toString() {
        // Prints the runtime class and the type, for example "class
        // kd.bos.workflow.engine.delegate.event.impl.ActivitiEventImpl - TASK_COMPLETED".
        return getClass() + " - " + type;
    }
}
