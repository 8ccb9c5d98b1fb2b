/*
 * Binds ResourceRelationEntity records to the shared AbstractEntityManager machinery under the
 * "wf_resourcerelation" entity name, the same type name that ResourceRelationEntityImpl reports.
 * The constructor only passes the engine configuration to the base class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ResourceRelationEntityManagerImpl extends AbstractEntityManager<ResourceRelationEntity> implements ResourceRelationEntityManager {

    public ResourceRelationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_resourcerelation";
    }
}
