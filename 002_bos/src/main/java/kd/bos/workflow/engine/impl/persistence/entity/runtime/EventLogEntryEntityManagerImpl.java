/*
 * Persistence manager for wf_evtlog rows that names EventLogEntryEntityImpl as its managed class
 * and adds a delete by business key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class EventLogEntryEntityManagerImpl extends AbstractEntityManager<EventLogEntryEntity> implements EventLogEntryEntityManager {

    public EventLogEntryEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_evtlog";
    }

    @Override
    public Class<? extends EventLogEntryEntity> getManagedEntityClass() {
        return EventLogEntryEntityImpl.class;
    }

    @Override
    public void deleteLogsByBusinessKey(String businessKey) {
        // Uses the inherited deleteByFilters with one equality filter, so every entry whose
        // businessKey equals the argument is removed, whatever process instance it belongs to.
        deleteByFilters(new QFilter[] { new QFilter("businessKey", "=", businessKey) });
    }
}
