/*
 * Gateway subtype with no fields of its own; clone makes a new ParallelGateway and copies the
 * Gateway settings through setValues.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 并行网关：所有出线都走
 */
public class ParallelGateway extends Gateway {

	private static final long serialVersionUID = 1L;

	@Override
	public ParallelGateway clone() {
		ParallelGateway clone = new ParallelGateway();
		clone.setValues(this);
		return clone;
	}

	public void setValues(ParallelGateway otherElement) {
		super.setValues(otherElement);
	}

}
