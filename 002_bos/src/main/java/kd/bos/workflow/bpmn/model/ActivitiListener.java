/*
 * Holds a listener's event, implementation, implementation type and operation as plain strings.
 * clone builds a new instance and fills it through setValues.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 执行或任务监听
 */
public class ActivitiListener extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected String event;

	protected String implementation;

	protected String implementationType;

	protected String operation;

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

	public String getImplementationType() {
		return implementationType;
	}

	public void setImplementationType(String implementationType) {
		this.implementationType = implementationType;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	@Override
	public ActivitiListener clone() {
		ActivitiListener clone = new ActivitiListener();
		clone.setValues(this);
		return clone;
	}

	public void setValues(ActivitiListener otherElement) {
		// The BaseElement part is copied first, then this class's four strings. Strings are
		// immutable, so sharing them with the source leaves the two listeners independent for
		// these fields.
		super.setValues(otherElement);
		setEvent(otherElement.getEvent());
		setImplementation(otherElement.getImplementation());
		setImplementationType(otherElement.getImplementationType());
		setOperation(otherElement.getOperation());
	}

}
