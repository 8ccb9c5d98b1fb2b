/*
 * Entity manager for evt_timerjob, built like the evt_job manager. The base class does the reads
 * and writes, using the entity name given here and building EvtTimerJobEntityImpl objects from the
 * rows.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class EvtTimerJobEntityManagerImpl extends AbstractEntityManager<EvtTimerJobEntity> implements EvtTimerJobEntityManager {

    public EvtTimerJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "evt_timerjob";
    }

    @Override
    public Class<? extends EvtTimerJobEntity> getManagedEntityClass() {
        return EvtTimerJobEntityImpl.class;
    }
}
