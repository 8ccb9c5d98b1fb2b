/*
 * Exposes a rule's condition and operations as two plain strings, each with a getter and a setter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 任务中心规则：满足条件（表达式）的任务执行给定的操作（逗号分隔）。
 */
public interface TaskCenterRuleEntity extends Entity {

    String getCondition();

    void setCondition(String condition);

    String getOperations();

    void setOperations(String operations);
}
