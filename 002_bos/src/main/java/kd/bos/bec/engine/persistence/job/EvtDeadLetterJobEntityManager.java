package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * evt_deadletterjob 的读写
 */
public interface EvtDeadLetterJobEntityManager extends EntityManager<EvtDeadLetterJobEntity> {
}
