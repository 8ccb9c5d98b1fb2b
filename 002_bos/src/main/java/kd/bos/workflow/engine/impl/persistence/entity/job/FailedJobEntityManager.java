package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.algo.Row;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface FailedJobEntityManager extends EntityManager<FailedJobEntity> {

    void createFailedJobByDeadLetterJob(Row row);

    void createFailedJobByTimerJob(Row row);
}
