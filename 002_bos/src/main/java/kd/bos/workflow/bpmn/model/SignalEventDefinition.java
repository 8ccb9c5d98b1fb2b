/*
 * Event definition that points to a signal by the signalRef string and carries an async flag,
 * which is false until set. clone makes a blank instance, and setValues copies the parent's fields
 * and then both of these.
 */
package kd.bos.workflow.bpmn.model;

public class SignalEventDefinition extends EventDefinition {

	private static final long serialVersionUID = 1L;

	protected String signalRef;

	protected boolean async;

	public String getSignalRef() {
		return signalRef;
	}

	public void setSignalRef(String signalRef) {
		this.signalRef = signalRef;
	}

	public boolean isAsync() {
		return async;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	@Override
	public SignalEventDefinition clone() {
		SignalEventDefinition clone = new SignalEventDefinition();
		clone.setValues(this);
		return clone;
	}

	public void setValues(SignalEventDefinition otherElement) {
		super.setValues(otherElement);
		setSignalRef(otherElement.getSignalRef());
		setAsync(otherElement.isAsync());
	}

}
