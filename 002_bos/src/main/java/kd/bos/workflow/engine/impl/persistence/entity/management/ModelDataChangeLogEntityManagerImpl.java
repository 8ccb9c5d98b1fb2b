package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;


public class ModelDataChangeLogEntityManagerImpl extends AbstractEntityManager<ModelDataChangeLogEntity> implements ModelDataChangeLogEntityManager {

    public ModelDataChangeLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_modeldatachangelog";
    }
}
