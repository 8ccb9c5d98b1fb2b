/*
 * Holds one time-control rule: a control type, an integer duration, a time type and an optional
 * ExpireOperation. clone creates a blank instance. setValues copies the strings and the duration
 * by value, and copies the operation through its clone, leaving a null operation null.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 时间控制规则
 */
public class TimeControl extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected String controlType;

	/**
	 * This is an int, so it is 0 when never set and can't be null.
	 */
	protected int duration;

	protected ExpireOperation operation;

	protected String timeType;

	public String getControlType() {
		return controlType;
	}

	public void setControlType(String controlType) {
		this.controlType = controlType;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public ExpireOperation getOperation() {
		return operation;
	}

	public void setOperation(ExpireOperation operation) {
		this.operation = operation;
	}

	public String getTimeType() {
		return timeType;
	}

	public void setTimeType(String timeType) {
		this.timeType = timeType;
	}

	@Override
	public TimeControl clone() {
		TimeControl clone = new TimeControl();
		clone.setValues(this);
		return clone;
	}

	public void setValues(TimeControl otherElement) {
		super.setValues(otherElement);
		setControlType(otherElement.getControlType());
		setDuration(otherElement.getDuration());
		setOperation(otherElement.getOperation() == null ? null : otherElement.getOperation().clone());
		setTimeType(otherElement.getTimeType());
	}

}
