/*
 * Builds the payload shared by task event handlers: twelve task fields are copied into a new map,
 * and each null field is left out.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Base of the task event-log handlers: the task's common fields go into the payload.
 */
public abstract class AbstractTaskEventHandler extends AbstractDatabaseEventLoggerEventHandler {

    protected Map<String, Object> handleCommonTaskFields(TaskEntity task) {
        // A fresh mutable map per call, so a subclass can add its own fields before building the
        // entry.
        Map<String, Object> data = new HashMap<>();
        putInMapIfNotNull(data, "id", task.getId());
        putInMapIfNotNull(data, "taskDefinitionKey", task.getTaskDefinitionKey());
        putInMapIfNotNull(data, "name", task.getName());
        putInMapIfNotNull(data, "assigneeId", task.getAssigneeId());
        putInMapIfNotNull(data, "owner", task.getOwner());
        // The map keys, not the getter names, end up in the JSON, so createTime holds the task's
        // create date.
        putInMapIfNotNull(data, "createTime", task.getCreateDate());
        putInMapIfNotNull(data, "dueDate", task.getDueDate());
        putInMapIfNotNull(data, "executionId", task.getExecutionId());
        putInMapIfNotNull(data, "processInstanceId", task.getProcessInstanceId());
        putInMapIfNotNull(data, "processDefinitionId", task.getProcessDefinitionId());
        putInMapIfNotNull(data, "businessKey", task.getBusinessKey());
        putInMapIfNotNull(data, "entityNumber", task.getEntityNumber());
        return data;
    }
}
