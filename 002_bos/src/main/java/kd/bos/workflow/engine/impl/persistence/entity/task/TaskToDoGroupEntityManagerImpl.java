/*
 * Binds the generic entity manager to the wf_tasktodogroup entity name. Unlike the task mark and
 * transfer log managers, it does not override getManagedEntityClass, so the object type comes from
 * the base class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TaskToDoGroupEntityManagerImpl extends AbstractEntityManager<TaskToDoGroupEntity> implements TaskToDoGroupEntityManager {

    public TaskToDoGroupEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_tasktodogroup";
    }
}
