/*
 * An event definition holding an activity reference string and a wait flag; clone copies both onto
 * a new instance after the id and number.
 */
package kd.bos.workflow.bpmn.model;

public class CompensateEventDefinition extends EventDefinition {

	private static final long serialVersionUID = 1L;

	/**
	 * A plain string, not an object reference, so copying it needs no lookup and nothing here
	 * checks what it points to.
	 */
	protected String activityRef;

	protected boolean waitForCompletion;

	public String getActivityRef() {
		return activityRef;
	}

	public void setActivityRef(String activityRef) {
		this.activityRef = activityRef;
	}

	public boolean isWaitForCompletion() {
		return waitForCompletion;
	}

	public void setWaitForCompletion(boolean waitForCompletion) {
		this.waitForCompletion = waitForCompletion;
	}

	@Override
	public CompensateEventDefinition clone() {
		CompensateEventDefinition clone = new CompensateEventDefinition();
		clone.setValues(this);
		return clone;
	}

	public void setValues(CompensateEventDefinition otherElement) {
		super.setValues(otherElement);
		setActivityRef(otherElement.getActivityRef());
		setWaitForCompletion(otherElement.isWaitForCompletion());
	}

}
