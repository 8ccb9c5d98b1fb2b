/*
 * Holds three strings: events, implementation and implementation type. setValues copies them as
 * they are, after BaseElement's id and number.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 流程事件监听
 */
public class EventListener extends BaseElement {

	private static final long serialVersionUID = 1L;

	/**
	 * One string covers all the events; this class does no splitting or checking of its content.
	 */
	protected String events;

	protected String implementation;

	protected String implementationType;

	public String getEvents() {
		return events;
	}

	public void setEvents(String events) {
		this.events = events;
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

	@Override
	public EventListener clone() {
		EventListener clone = new EventListener();
		clone.setValues(this);
		return clone;
	}

	public void setValues(EventListener otherElement) {
		super.setValues(otherElement);
		setEvents(otherElement.getEvents());
		setImplementation(otherElement.getImplementation());
		setImplementationType(otherElement.getImplementationType());
	}

}
