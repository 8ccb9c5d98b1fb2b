/*
 * Manages delegation settings in the wf_delegatesetting entity. It overrides only the entity name
 * and leaves all reading and writing to AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class DelegateSettingEntityManagerImpl extends AbstractEntityManager<DelegateSettingEntity> implements DelegateSettingEntityManager {

    public DelegateSettingEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_delegatesetting";
    }
}
