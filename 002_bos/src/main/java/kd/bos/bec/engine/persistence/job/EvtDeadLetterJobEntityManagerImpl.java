/*
 * The entity manager for dead letter event jobs: the entity name ties it to evt_deadletterjob, and
 * the managed class names EvtDeadLetterJobEntityImpl as the implementation the base manager works
 * with.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class EvtDeadLetterJobEntityManagerImpl extends AbstractEntityManager<EvtDeadLetterJobEntity> implements EvtDeadLetterJobEntityManager {

    public EvtDeadLetterJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "evt_deadletterjob";
    }

    @Override
    public Class<? extends EvtDeadLetterJobEntity> getManagedEntityClass() {
        return EvtDeadLetterJobEntityImpl.class;
    }
}
