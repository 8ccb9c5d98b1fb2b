/*
 * Holds the ids, names and operation for one validation request as plain properties with getters
 * and setters and no logic. The params map starts empty, so it is non-null unless a caller sets
 * null.
 */
package kd.bos.workflow.engine.impl.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One thing to validate before a bill is handled in a process: the form (entity) and bill, the process instance, definition and node it stands at, and the operation whose validation runs (for example the audit operation of the node).
 */
public class ValidateModel implements Serializable {

    /**
     * Fixing the version keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The ids are boxed Long values, so an unset id reads as null rather than 0.
     */
    private Long processInstanceId;
    private Long processDefinitionId;
    private Long taskId;
    private String activityId;
    private String activityName;
    private Long formId;
    private String entityNumber;
    private String businessKey;
    private String operation;
    /**
     * Because the instance is Serializable, every value put in this map must itself be
     * serializable for serialization to succeed.
     */
    private Map<String, Object> params = new HashMap<>();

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

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * Returns the live map, not a copy, so callers can add entries in place.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Stores the given reference as is: later changes by the caller show through, and passing null
     * makes getParams return null.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
