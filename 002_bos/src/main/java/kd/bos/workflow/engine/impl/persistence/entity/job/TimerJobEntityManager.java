package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface TimerJobEntityManager extends EntityManager<TimerJobEntity> {
}
