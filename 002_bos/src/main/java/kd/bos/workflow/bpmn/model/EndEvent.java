/*
 * An event with an end type string; clone copies Event's definitions and then this string onto a
 * new instance.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 结束事件
 */
public class EndEvent extends Event {

	private static final long serialVersionUID = 1L;

	protected String endType;

	public String getEndType() {
		return endType;
	}

	public void setEndType(String endType) {
		this.endType = endType;
	}

	@Override
	public EndEvent clone() {
		EndEvent clone = new EndEvent();
		clone.setValues(this);
		return clone;
	}

	public void setValues(EndEvent otherElement) {
		super.setValues(otherElement);
		setEndType(otherElement.getEndType());
	}

}
