/*
 * Marks the to-do group entity type; it adds no members to Entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface TaskToDoGroupEntity extends Entity {
}
