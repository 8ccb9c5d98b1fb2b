/*
 * Declares a stored historic variable, made of a name, a type string, text, decimal and integer
 * value columns, and the task, execution and process instance it belongs to. getValue chooses
 * which value column to return from the type.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 历史变量：变量的最后取值，文本、整数、小数各存一列。
 */
public interface HistoricVariableInstanceEntity extends Entity {

    String getName();

    void setName(String name);

    String getType();

    void setType(String type);

    String getTextValue();

    void setTextValue(String textValue);

    Double getDoubleValue();

    void setDoubleValue(Double doubleValue);

    Long getLongValue();

    void setLongValue(Long longValue);

    Long getTaskId();

    void setTaskId(Long taskId);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    /** 按类型取回变量值 */
    Object getValue();
}
