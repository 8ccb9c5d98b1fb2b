/*
 * Holds a bill subject setting: a custom subject string, a condition rule and a timing string.
 * clone copies all three through setValues and clones the rule.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 单据主题；部件类型 subject
 */
public class BillSubjectModel extends BaseElement implements IDynamicPartial {

	private static final long serialVersionUID = 1L;

	protected String customSubject;

	protected ConditionalRuleEntity rule;

	protected String timing;

	public String getCustomSubject() {
		return customSubject;
	}

	public void setCustomSubject(String customSubject) {
		this.customSubject = customSubject;
	}

	public ConditionalRuleEntity getRule() {
		return rule;
	}

	public void setRule(ConditionalRuleEntity rule) {
		this.rule = rule;
	}

	public String getTiming() {
		return timing;
	}

	public void setTiming(String timing) {
		this.timing = timing;
	}

	@Override
	public String getPartialType() {
		return "subject";
	}

	@Override
	public BillSubjectModel clone() {
		BillSubjectModel clone = new BillSubjectModel();
		clone.setValues(this);
		return clone;
	}

	public void setValues(BillSubjectModel otherElement) {
		super.setValues(otherElement);
		setCustomSubject(otherElement.getCustomSubject());
		// The rule is copied through BaseConditionalRuleEntity.clone, so the clone and the source
		// can change their rules separately; the cast means the rule must belong to that class
		// hierarchy, and null stays null.
		setRule(otherElement.getRule() == null ? null : (ConditionalRuleEntity) ((BaseConditionalRuleEntity) otherElement.getRule()).clone());
		setTiming(otherElement.getTiming());
	}

}
