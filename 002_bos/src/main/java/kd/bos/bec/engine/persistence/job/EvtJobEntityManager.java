package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * evt_job 的读写
 */
public interface EvtJobEntityManager extends EntityManager<EvtJobEntity> {
}
