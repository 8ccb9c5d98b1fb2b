/*
 * An Event subtype with no fields of its own. clone and setValues copy only what Event holds.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 中间抛出事件
 */
public class ThrowEvent extends Event {

	private static final long serialVersionUID = 1L;

	@Override
	public ThrowEvent clone() {
		ThrowEvent clone = new ThrowEvent();
		clone.setValues(this);
		return clone;
	}

	public void setValues(ThrowEvent otherElement) {
		super.setValues(otherElement);
	}

}
