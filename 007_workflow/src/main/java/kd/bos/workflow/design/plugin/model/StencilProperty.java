package kd.bos.workflow.design.plugin.model;

/**
 * One configurable property of a stencil: its name, the group it lives under in the node's
 * properties (the path is "group.name") and its default value.
 */
public class StencilProperty {
	private String propertyName;
	/**
	 * getPropertyPath joins these two values. With no group, the path is the name alone.
	 */
	private String groupId;
	private Object defaultValue;

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}
}
