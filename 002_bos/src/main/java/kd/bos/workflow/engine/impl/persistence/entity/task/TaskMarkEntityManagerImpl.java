/*
 * Binds the generic entity manager to the wf_taskmark entity, with TaskMarkEntityImpl as the
 * object type it builds, and adds a lookup of a mark by its number.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TaskMarkEntityManagerImpl extends AbstractEntityManager<TaskMarkEntity> implements TaskMarkEntityManager {

    public TaskMarkEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_taskmark";
    }

    @Override
    public Class<? extends TaskMarkEntity> getManagedEntityClass() {
        return TaskMarkEntityImpl.class;
    }

    @Override
    public TaskMarkEntity getTaskMarkEntityByNumber(String number) {
        // Queries with a single equality filter on number. An empty result gives null; if several
        // marks share a number, the first row returned wins, and no order is set here.
        List<TaskMarkEntity> list = findByQueryFilters(new QFilter[] { new QFilter("number", "=", number) });
        return list.isEmpty() ? null : list.get(0);
    }
}
