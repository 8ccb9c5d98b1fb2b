/*
 * Holds a process macro: its name, a data type and the name of a parse class, all kept as Strings.
 * clone makes a new Macro and copies the BaseElement settings and these three fields through
 * setValues; nothing here loads or checks the parse class.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 流程宏
 */
public class Macro extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected String dataType;

	protected String parseClass;

	protected String name;

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getParseClass() {
		return parseClass;
	}

	public void setParseClass(String parseClass) {
		this.parseClass = parseClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Macro clone() {
		Macro clone = new Macro();
		clone.setValues(this);
		return clone;
	}

	public void setValues(Macro otherElement) {
		super.setValues(otherElement);
		setDataType(otherElement.getDataType());
		setParseClass(otherElement.getParseClass());
		setName(otherElement.getName());
	}

}
