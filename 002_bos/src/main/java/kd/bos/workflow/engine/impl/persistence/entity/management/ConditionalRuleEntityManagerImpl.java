/*
 * Manages wf_conditionalrule records, the same type name that ConditionalRuleEntityImpl reports.
 * It chooses update or insert for a rule according to whether the rule already exists.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ConditionalRuleEntityManagerImpl extends AbstractEntityManager<ConditionalRuleEntity> implements ConditionalRuleEntityManager {

    public ConditionalRuleEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_conditionalrule";
    }

    @Override
    public Class<? extends ConditionalRuleEntity> getManagedEntityClass() {
        return ConditionalRuleEntityImpl.class;
    }

    /** 有id且已存在时更新，否则新增 */
    @Override
    public void saveOrUpdateConditionRule(ConditionalRuleEntity rule) {
        // The null check runs first, so exist is never asked about a missing id. A rule whose id
        // is set but not found is inserted.
        if (rule.getId() != null && exist(rule.getId())) {
            update(rule);
        } else {
            insert(rule);
        }
    }
}
