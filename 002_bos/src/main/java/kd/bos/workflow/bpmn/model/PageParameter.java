/*
 * Holds one key and value pair of a node's page parameters, both Strings. clone makes a new
 * PageParameter and copies the BaseElement settings and the pair through setValues.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 节点页面参数
 */
public class PageParameter extends BaseElement {

	private static final long serialVersionUID = 1L;

	protected String key;

	protected String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public PageParameter clone() {
		PageParameter clone = new PageParameter();
		clone.setValues(this);
		return clone;
	}

	public void setValues(PageParameter otherElement) {
		super.setValues(otherElement);
		setKey(otherElement.getKey());
		setValue(otherElement.getValue());
	}

}
