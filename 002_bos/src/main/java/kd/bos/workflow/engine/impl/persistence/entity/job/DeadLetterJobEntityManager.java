package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface DeadLetterJobEntityManager extends EntityManager<DeadLetterJobEntity> {

    Long findJobsByProcessInstanceId(Long p0);
}
