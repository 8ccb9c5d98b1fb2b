/*
 * Holds one extra button of a node: its name, its number and the operation number it runs, all as
 * Strings. clone makes a new ExtendBtn and fills it through setValues, which copies the
 * BaseElement settings first and then these three fields.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 扩展按钮
 */
public class ExtendBtn extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected String btnName;

	protected String btnNumber;

	protected String operationNumber;

	public String getBtnName() {
		return btnName;
	}

	public void setBtnName(String btnName) {
		this.btnName = btnName;
	}

	public String getBtnNumber() {
		return btnNumber;
	}

	public void setBtnNumber(String btnNumber) {
		this.btnNumber = btnNumber;
	}

	public String getOperationNumber() {
		return operationNumber;
	}

	public void setOperationNumber(String operationNumber) {
		this.operationNumber = operationNumber;
	}

	@Override
	public ExtendBtn clone() {
		ExtendBtn clone = new ExtendBtn();
		clone.setValues(this);
		return clone;
	}

	public void setValues(ExtendBtn otherElement) {
		super.setValues(otherElement);
		setBtnName(otherElement.getBtnName());
		setBtnNumber(otherElement.getBtnNumber());
		setOperationNumber(otherElement.getOperationNumber());
	}

}
