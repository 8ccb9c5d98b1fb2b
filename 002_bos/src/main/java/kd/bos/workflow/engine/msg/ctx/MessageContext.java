/*
 * Holds the ids of the task, process instance, definition and execution, plus the bill's key,
 * entity number and name, the starting user and a timing event, as plain properties. The DingTalk
 * handler reads the process instance id and the entity number and name from it. The WeLink handler
 * stores the process instance id on each to-do row it saves.
 */
package kd.bos.workflow.engine.msg.ctx;

import java.io.Serializable;

/**
 * 发送消息/待办时的流程上下文：任务、流程实例与单据；随异步作业以 JSON 传递
 */
public class MessageContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long taskId;
    private Long processInstanceId;
    private Long processDefinitionId;
    private Long executionId;
    private String businessKey;
    private String entityNumber;
    private String entityName;
    private Long startUserId;
    private String timingEvent;
    /**
     * This is the only field with a default: it is true unless a caller sets it false, while every
     * other field starts null.
     */
    private boolean immediatelyRetry = true;

    public Long getTaskId() { return taskId; }
    public void setTaskId(Long taskId) { this.taskId = taskId; }
    public Long getProcessInstanceId() { return processInstanceId; }
    public void setProcessInstanceId(Long processInstanceId) { this.processInstanceId = processInstanceId; }
    public Long getProcessDefinitionId() { return processDefinitionId; }
    public void setProcessDefinitionId(Long processDefinitionId) { this.processDefinitionId = processDefinitionId; }
    public Long getExecutionId() { return executionId; }
    public void setExecutionId(Long executionId) { this.executionId = executionId; }
    public String getBusinessKey() { return businessKey; }
    public void setBusinessKey(String businessKey) { this.businessKey = businessKey; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public Long getStartUserId() { return startUserId; }
    public void setStartUserId(Long startUserId) { this.startUserId = startUserId; }
    public String getTimingEvent() { return timingEvent; }
    public void setTimingEvent(String timingEvent) { this.timingEvent = timingEvent; }
    public boolean isImmediatelyRetry() { return immediatelyRetry; }
    public void setImmediatelyRetry(boolean immediatelyRetry) { this.immediatelyRetry = immediatelyRetry; }

    @Override
    public String toString() {
        // Logs only the task, process instance, entity number and bill key, and leaves the other
        // fields out of the text.
        return String.format("MessageContext[task=%s, procInst=%s, entity=%s, bill=%s]", taskId, processInstanceId, entityNumber, businessKey);
    }
}
