/*
 * Persistence access for conditional rules, adding one save-or-update entry point to the generic
 * entity manager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 条件规则管理
 */
public interface ConditionalRuleEntityManager extends EntityManager<ConditionalRuleEntity> {

    void saveOrUpdateConditionRule(ConditionalRuleEntity conditionalRuleEntity);
}
