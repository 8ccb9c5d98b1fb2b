/*
 * Event subtype with two extra strings, initiator and formKey. clone creates an empty StartEvent,
 * and setValues copies Event's fields before these two. ProcessStructure starts its breadth-first
 * walk from each StartEvent it finds.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 开始事件
 */
public class StartEvent extends Event {

	private static final long serialVersionUID = 1L;

	protected String initiator;

	protected String formKey;

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	public String getFormKey() {
		return formKey;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	@Override
	public StartEvent clone() {
		StartEvent clone = new StartEvent();
		clone.setValues(this);
		return clone;
	}

	public void setValues(StartEvent otherElement) {
		super.setValues(otherElement);
		setInitiator(otherElement.getInitiator());
		setFormKey(otherElement.getFormKey());
	}

}
