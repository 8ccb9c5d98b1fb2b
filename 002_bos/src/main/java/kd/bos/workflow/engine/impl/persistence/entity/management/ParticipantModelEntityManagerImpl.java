/*
 * Ties the generic entity manager to wf_participantmodel records, the type that
 * ParticipantModelEntityImpl reports, and to that class for building entities. The class itself
 * declares no queries or writes.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ParticipantModelEntityManagerImpl extends AbstractEntityManager<ParticipantModelEntity> implements ParticipantModelEntityManager {

    public ParticipantModelEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_participantmodel";
    }

    @Override
    public Class<? extends ParticipantModelEntity> getManagedEntityClass() {
        return ParticipantModelEntityImpl.class;
    }
}
