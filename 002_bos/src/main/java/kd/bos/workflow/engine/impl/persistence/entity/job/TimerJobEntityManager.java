package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 定时作业管理
 */
public interface TimerJobEntityManager extends EntityManager<TimerJobEntity> {
}
