/*
 * Names a signal and its scope as a copyable model element. clone creates a blank Signal, and
 * setValues copies the base fields and then name and scope.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 信号
 */
public class Signal extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected String name;

	protected String scope;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	@Override
	public Signal clone() {
		Signal clone = new Signal();
		clone.setValues(this);
		return clone;
	}

	public void setValues(Signal otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		setScope(otherElement.getScope());
	}

}
