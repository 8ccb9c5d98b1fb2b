/*
 * Persistence manager for dynamic resources in wf_dynresource that names DynamicResourceEntityImpl
 * as its managed class. Its one query asks whether a process instance already holds a resource of
 * a given type at a given activity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class DynamicResourceEntityManagerImpl extends AbstractEntityManager<DynamicResourceEntity> implements DynamicResourceEntityManager {

    public DynamicResourceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_dynresource";
    }

    @Override
    public Class<? extends DynamicResourceEntity> getManagedEntityClass() {
        return DynamicResourceEntityImpl.class;
    }

    @Override
    public boolean hasAddFreeFlow(Long processInstanceId, String activityId, String type) {
        // Delegates to the inherited exist with three equality filters on instance, activity and
        // type, and type is matched as passed, whatever its value. For example, (1001, "n1", "T")
        // matches only a row holding exactly those three values.
        return exist(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId),
                new QFilter("activityId", "=", activityId), new QFilter("type", "=", type) });
    }
}
