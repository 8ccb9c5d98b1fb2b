/*
 * Manages wf_modeldatachangelog records and performs scheme-wide deletion through a single filter
 * on schemeId.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.orm.query.QFilter;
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

    @Override
    public Class<? extends ModelDataChangeLogEntity> getManagedEntityClass() {
        return ModelDataChangeLogEntityImpl.class;
    }

    @Override
    public void deleteChangeLogsBySchemeId(Long schemeId) {
        // Every record whose schemeId equals the argument is removed by one filter. Records of
        // other schemes are left untouched.
        deleteByFilters(new QFilter[] { new QFilter("schemeId", "=", schemeId) });
    }
}
