/*
 * Suspended job store, looked up by business key and handler types.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 挂起作业管理
 */
public interface SuspendedJobEntityManager extends EntityManager<SuspendedJobEntity> {

    List<SuspendedJobEntity> findJobByMsgTypeAndBusKey(String[] handlerTypes, String businessKey);
}
