/*
 * Ties the generic entity manager to task center rules: records are read and written under the
 * entity name wf_taskcenterrule, with TaskCenterRuleEntityImpl as the managed class, so the two
 * return values below must change together.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * 任务中心规则（wf_taskcenterrule）的存取，按实体编码取用。
 */
public class TaskCenterRuleEntityManagerImpl extends AbstractEntityManager<TaskCenterRuleEntity> {

    public TaskCenterRuleEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_taskcenterrule";
    }

    @Override
    public Class<? extends TaskCenterRuleEntity> getManagedEntityClass() {
        return TaskCenterRuleEntityImpl.class;
    }
}
