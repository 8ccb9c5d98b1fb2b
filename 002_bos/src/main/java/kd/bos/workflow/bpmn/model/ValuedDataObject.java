/*
 * Adds a value and an item subject reference to FlowElement. clone makes a new instance and
 * setValues copies FlowElement's state, then both fields, the value by reference, so a mutable
 * value is shared between the source and the copy.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 带值的数据对象
 */
public class ValuedDataObject extends FlowElement {

	private static final long serialVersionUID = 1L;

	protected Object value;

	protected String itemSubjectRef;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getItemSubjectRef() {
		return itemSubjectRef;
	}

	public void setItemSubjectRef(String itemSubjectRef) {
		this.itemSubjectRef = itemSubjectRef;
	}

	@Override
	public ValuedDataObject clone() {
		ValuedDataObject clone = new ValuedDataObject();
		clone.setValues(this);
		return clone;
	}

	public void setValues(ValuedDataObject otherElement) {
		super.setValues(otherElement);
		setValue(otherElement.getValue());
		setItemSubjectRef(otherElement.getItemSubjectRef());
	}

}
