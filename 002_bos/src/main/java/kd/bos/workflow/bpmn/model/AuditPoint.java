/*
 * Wraps one ConditionalRuleEntity used as a business rule. clone gives the copy its own rule
 * object.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 检查前后必录的业务规则
 */
public class AuditPoint extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected ConditionalRuleEntity bizrule;

	public ConditionalRuleEntity getBizrule() {
		return bizrule;
	}

	public void setBizrule(ConditionalRuleEntity bizrule) {
		this.bizrule = bizrule;
	}

	@Override
	public AuditPoint clone() {
		AuditPoint clone = new AuditPoint();
		clone.setValues(this);
		return clone;
	}

	public void setValues(AuditPoint otherElement) {
		super.setValues(otherElement);
		// The rule is cloned through BaseConditionalRuleEntity, so every bizrule must be of that
		// class or the cast throws ClassCastException. A null rule stays null.
		setBizrule(otherElement.getBizrule() == null ? null : (ConditionalRuleEntity) ((BaseConditionalRuleEntity) otherElement.getBizrule()).clone());
	}

}
