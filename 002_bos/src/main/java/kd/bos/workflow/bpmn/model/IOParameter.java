/*
 * Holds one input or output parameter of a sub-process: a parameter number, a value, a source with
 * its expression, and a target. clone makes a new IOParameter and fills it through setValues,
 * which copies the BaseElement settings first and then the five fields.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 子流程出入参
 */
public class IOParameter extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected String paramNumber;

	protected Object paramValue;

	protected String source;

	protected String sourceExpression;

	protected String target;

	public String getParamNumber() {
		return paramNumber;
	}

	public void setParamNumber(String paramNumber) {
		this.paramNumber = paramNumber;
	}

	public Object getParamValue() {
		return paramValue;
	}

	public void setParamValue(Object paramValue) {
		this.paramValue = paramValue;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSourceExpression() {
		return sourceExpression;
	}

	public void setSourceExpression(String sourceExpression) {
		this.sourceExpression = sourceExpression;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	@Override
	public IOParameter clone() {
		IOParameter clone = new IOParameter();
		clone.setValues(this);
		return clone;
	}

	public void setValues(IOParameter otherElement) {
		super.setValues(otherElement);
		setParamNumber(otherElement.getParamNumber());
		// paramValue is an Object and only its reference is assigned, so the clone and the source
		// hold the same value object; a mutable value changed through one is seen through the
		// other.
		setParamValue(otherElement.getParamValue());
		setSource(otherElement.getSource());
		setSourceExpression(otherElement.getSourceExpression());
		setTarget(otherElement.getTarget());
	}

}
