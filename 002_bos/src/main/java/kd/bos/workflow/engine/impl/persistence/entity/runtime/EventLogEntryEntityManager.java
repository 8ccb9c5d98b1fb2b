/*
 * Manager contract for engine event-log entries, adding removal by business key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 引擎事件日志管理
 */
public interface EventLogEntryEntityManager extends EntityManager<EventLogEntryEntity> {

    void deleteLogsByBusinessKey(String businessKey);
}
