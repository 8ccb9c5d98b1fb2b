package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * Element that is skipped when its skip condition holds.
 */
public interface ISupportSkipCondition {

	/**
	 * The rule to test for this element.
	 */
	ConditionalRuleEntity getSkipCondition();

}
