/*
 * An event definition with no fields of its own; clone copies only the id and number that
 * BaseElement keeps.
 */
package kd.bos.workflow.bpmn.model;

public class CancelEventDefinition extends EventDefinition {

	private static final long serialVersionUID = 1L;

	@Override
	public CancelEventDefinition clone() {
		CancelEventDefinition clone = new CancelEventDefinition();
		clone.setValues(this);
		return clone;
	}

	public void setValues(CancelEventDefinition otherElement) {
		super.setValues(otherElement);
	}

}
