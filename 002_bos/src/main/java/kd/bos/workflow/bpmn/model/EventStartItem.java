/*
 * Holds a condition rule and an event number. clone copies both through setValues and gives the
 * copy its own clone of the rule.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 联动赋值：由业务事件发起流程
 */
public class EventStartItem extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected ConditionalRuleEntity condition;

	protected String eventNumber;

	public ConditionalRuleEntity getCondition() {
		return condition;
	}

	public void setCondition(ConditionalRuleEntity condition) {
		this.condition = condition;
	}

	public String getEventNumber() {
		return eventNumber;
	}

	public void setEventNumber(String eventNumber) {
		this.eventNumber = eventNumber;
	}

	@Override
	public EventStartItem clone() {
		EventStartItem clone = new EventStartItem();
		clone.setValues(this);
		return clone;
	}

	public void setValues(EventStartItem otherElement) {
		super.setValues(otherElement);
		// Because of the cast to BaseConditionalRuleEntity, a rule from another
		// ConditionalRuleEntity implementation raises ClassCastException when copied; a null rule
		// stays null.
		setCondition(otherElement.getCondition() == null ? null : (ConditionalRuleEntity) ((BaseConditionalRuleEntity) otherElement.getCondition()).clone());
		setEventNumber(otherElement.getEventNumber());
	}

}
