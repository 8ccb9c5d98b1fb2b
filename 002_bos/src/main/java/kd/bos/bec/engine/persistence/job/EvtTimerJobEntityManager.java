package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * evt_timerjob 的读写
 */
public interface EvtTimerJobEntityManager extends EntityManager<EvtTimerJobEntity> {
}
