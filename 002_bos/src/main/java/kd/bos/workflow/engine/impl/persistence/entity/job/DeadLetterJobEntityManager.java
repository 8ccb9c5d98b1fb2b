/*
 * Dead-letter job store that adds a lookup of every job held for a process instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 死信作业管理
 */
public interface DeadLetterJobEntityManager extends EntityManager<DeadLetterJobEntity> {

    List<DeadLetterJobEntity> findJobsByProcessInstanceId(Long processInstanceId);
}
