/*
 * Gateway subtype with no fields of its own; clone makes a new InclusiveGateway and copies the
 * Gateway settings through setValues.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 相容网关：条件成立的出线都走
 */
public class InclusiveGateway extends Gateway {

	private static final long serialVersionUID = 1L;

	@Override
	public InclusiveGateway clone() {
		InclusiveGateway clone = new InclusiveGateway();
		clone.setValues(this);
		return clone;
	}

	public void setValues(InclusiveGateway otherElement) {
		super.setValues(otherElement);
	}

}
