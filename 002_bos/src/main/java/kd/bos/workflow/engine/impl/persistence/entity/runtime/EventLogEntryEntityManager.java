package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;


public interface EventLogEntryEntityManager extends EntityManager<EventLogEntryEntity> {

    void deleteLogsByBusinessKey(String p0);
}
