/*
 * Entity manager contract for participant models, adding nothing to the generic one.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ParticipantModelEntityManager extends EntityManager<ParticipantModelEntity> {
}
