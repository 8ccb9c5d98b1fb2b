/*
 * Event definition with four optional timer strings: timeDate, timeDuration, timeCycle and
 * endDate. They are stored as text, with no parsing or checks here. clone makes a blank instance,
 * and setValues copies the parent's fields and then all four strings.
 */
package kd.bos.workflow.bpmn.model;

public class TimerEventDefinition extends EventDefinition {

	private static final long serialVersionUID = 1L;

	/**
	 * All four strings are null by default. Nothing here requires any of them to be set or stops
	 * several from being set at once.
	 */
	protected String timeDate;

	protected String timeDuration;

	protected String timeCycle;

	protected String endDate;

	public String getTimeDate() {
		return timeDate;
	}

	public void setTimeDate(String timeDate) {
		this.timeDate = timeDate;
	}

	public String getTimeDuration() {
		return timeDuration;
	}

	public void setTimeDuration(String timeDuration) {
		this.timeDuration = timeDuration;
	}

	public String getTimeCycle() {
		return timeCycle;
	}

	public void setTimeCycle(String timeCycle) {
		this.timeCycle = timeCycle;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	@Override
	public TimerEventDefinition clone() {
		TimerEventDefinition clone = new TimerEventDefinition();
		clone.setValues(this);
		return clone;
	}

	public void setValues(TimerEventDefinition otherElement) {
		super.setValues(otherElement);
		setTimeDate(otherElement.getTimeDate());
		setTimeDuration(otherElement.getTimeDuration());
		setTimeCycle(otherElement.getTimeCycle());
		setEndDate(otherElement.getEndDate());
	}

}
