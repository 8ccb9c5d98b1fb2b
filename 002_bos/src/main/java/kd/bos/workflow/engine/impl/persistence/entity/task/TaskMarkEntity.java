/*
 * Declares a task mark entity that carries a number string and a value string.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 任务标记（如星标）
 */
public interface TaskMarkEntity extends Entity {

    String getNumber();

    void setNumber(String number);

    String getValue();

    void setValue(String value);
}
