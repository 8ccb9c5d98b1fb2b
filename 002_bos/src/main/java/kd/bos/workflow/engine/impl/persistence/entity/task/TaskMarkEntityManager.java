/*
 * Declares a lookup of one task mark by its number, on top of the generic entity manager
 * operations.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 任务标记管理
 */
public interface TaskMarkEntityManager extends EntityManager<TaskMarkEntity> {

    TaskMarkEntity getTaskMarkEntityByNumber(String number);
}
