/*
 * Carries the identifiers of the task that a task-centre operation acts on, as a serializable bean
 * whose fields start null. The folder and priority operations read only the task id from it.
 */
package kd.bos.workflow.engine.task.center.operation.ctx;

import java.io.Serializable;

/**
 * The task a task-centre operation works on.
 */
public class OperationContext implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long taskId;
    private Long processInstanceId;
    private Long processDefinitionId;
    private String businessKey;
    /**
     * The element id is a String node key, while the other fields are boxed ids or keys that
     * callers may leave null.
     */
    private String elementId;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }
}
