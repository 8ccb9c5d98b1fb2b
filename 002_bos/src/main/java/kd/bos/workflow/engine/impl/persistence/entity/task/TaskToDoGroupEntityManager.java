/*
 * Declares the to-do group manager with only the generic EntityManager operations.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface TaskToDoGroupEntityManager extends EntityManager<TaskToDoGroupEntity> {
}
