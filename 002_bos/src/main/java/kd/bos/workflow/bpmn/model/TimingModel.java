/*
 * Holds what a wait can depend on: an optional conditional rule, an event string, a type string
 * and a duration string. setValues copies the three strings by reference, which is enough because
 * strings are immutable. It copies the rule through its clone, so the copy does not share the
 * source's rule reference.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 等待节点的等待条件或事件
 */
public class TimingModel extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected ConditionalRuleEntity condition;

	protected String event;

	protected String type;

	/** The wait as the wait node's page saves it: a number of days, hours or minutes ("1d", "2h", "45m"; a bare number is minutes). */
	protected String duration;

	public ConditionalRuleEntity getCondition() {
		return condition;
	}

	public void setCondition(ConditionalRuleEntity condition) {
		this.condition = condition;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	@Override
	public TimingModel clone() {
		TimingModel clone = new TimingModel();
		clone.setValues(this);
		return clone;
	}

	public void setValues(TimingModel otherElement) {
		super.setValues(otherElement);
		// A non-null condition that is not a BaseConditionalRuleEntity makes this cast throw
		// ClassCastException, so the clone fails instead of sharing the rule. A null condition
		// stays null.
		setCondition(otherElement.getCondition() == null ? null : (ConditionalRuleEntity) ((BaseConditionalRuleEntity) otherElement.getCondition()).clone());
		setEvent(otherElement.getEvent());
		setType(otherElement.getType());
		setDuration(otherElement.getDuration());
	}

}
