/*
 * A gateway with no fields of its own, so cloning it copies only what Gateway and its parents
 * hold.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 排他网关：只走一条条件成立的出线
 */
public class ExclusiveGateway extends Gateway {

	private static final long serialVersionUID = 1L;

	@Override
	public ExclusiveGateway clone() {
		ExclusiveGateway clone = new ExclusiveGateway();
		clone.setValues(this);
		return clone;
	}

	public void setValues(ExclusiveGateway otherElement) {
		super.setValues(otherElement);
	}

}
