/*
 * Adds nothing over ConditionalRuleEntityManagerImpl beyond passing the engine configuration to
 * it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * 通用条件规则管理，特定用途的规则管理（如流程启动规则）在其上扩展保存与删除。
 */
public class CommonCondRuleEntityManagerImpl extends ConditionalRuleEntityManagerImpl {

    public CommonCondRuleEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }
}
