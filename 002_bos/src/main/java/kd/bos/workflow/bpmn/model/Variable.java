/*
 * Describes a variable by name, type, default value, description and a built-in flag, on top of
 * BaseElement. clone creates a new Variable and fills it through setValues, which copies
 * BaseElement's state first and then each field. defaultValue is assigned by reference, so a
 * mutable default is shared by the source and the copy.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 流程或节点变量
 */
public class Variable extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected String name;

	protected String type;

	protected Object defaultValue;

	protected String description;

	/**
	 * False unless set; setValues copies it along with the other fields.
	 */
	protected boolean builtIn;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isBuiltIn() {
		return builtIn;
	}

	public void setBuiltIn(boolean builtIn) {
		this.builtIn = builtIn;
	}

	@Override
	public Variable clone() {
		Variable clone = new Variable();
		clone.setValues(this);
		return clone;
	}

	public void setValues(Variable otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		setType(otherElement.getType());
		setDefaultValue(otherElement.getDefaultValue());
		setDescription(otherElement.getDescription());
		setBuiltIn(otherElement.isBuiltIn());
	}

}
