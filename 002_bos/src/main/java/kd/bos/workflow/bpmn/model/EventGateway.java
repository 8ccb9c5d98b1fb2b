/*
 * A gateway with no fields of its own; clone copies only what Gateway and its parents hold.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 事件网关：先到的事件决定出线
 */
public class EventGateway extends Gateway {

	private static final long serialVersionUID = 1L;

	@Override
	public EventGateway clone() {
		EventGateway clone = new EventGateway();
		clone.setValues(this);
		return clone;
	}

	public void setValues(EventGateway otherElement) {
		super.setValues(otherElement);
	}

}
