/*
 * Persistence manager for model-modify log records. It hands the engine configuration to
 * AbstractEntityManager and names wf_modelmodifylog as its entity, with no queries of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ModelModifyLogEntityManagerImpl extends AbstractEntityManager<ModelModifyLogEntity> implements ModelModifyLogEntityManager {

    public ModelModifyLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        // Same string as ModelModifyLogEntityImpl.getDynObjTypeName; change both together.
        return "wf_modelmodifylog";
    }
}
