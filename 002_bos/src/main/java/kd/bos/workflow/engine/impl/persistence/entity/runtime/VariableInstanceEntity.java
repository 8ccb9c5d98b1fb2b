/*
 * Stored variable that adds its identity, raw text value and owning identifiers to the plain name
 * and value view.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.variable.ValueFields;

/**
 * 运行时变量实例，属于流程实例、执行或任务。
 */
public interface VariableInstanceEntity extends VariableInstance, ValueFields, Entity {

    Long getId();

    void setType(String type);

    /**
     * The stored text form; getValue turns it back into an object using the type tag.
     */
    String getTextValue();

    void setTextValue(String textValue);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    /**
     * Execution-level variables are stored with taskId 0, as the manager's queries for execution
     * variables require.
     */
    Long getTaskId();

    void setTaskId(Long taskId);

    String getType();
}
