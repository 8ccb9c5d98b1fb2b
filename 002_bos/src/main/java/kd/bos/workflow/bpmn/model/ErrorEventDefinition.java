/*
 * An event definition holding one error code string; clone copies it, along with the id and
 * number, onto a new instance.
 */
package kd.bos.workflow.bpmn.model;

public class ErrorEventDefinition extends EventDefinition {

	private static final long serialVersionUID = 1L;

	protected String errorCode;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public ErrorEventDefinition clone() {
		ErrorEventDefinition clone = new ErrorEventDefinition();
		clone.setValues(this);
		return clone;
	}

	public void setValues(ErrorEventDefinition otherElement) {
		super.setValues(otherElement);
		setErrorCode(otherElement.getErrorCode());
	}

}
