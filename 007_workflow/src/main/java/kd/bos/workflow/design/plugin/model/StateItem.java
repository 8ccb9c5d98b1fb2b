package kd.bos.workflow.design.plugin.model;

/**
 * One control a stencil sets a state for: its name and the state's value (true hides or locks).
 */
public class StateItem {
	private String name;
	private Object value;

	public StateItem() {
	}

	public StateItem(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use the name only. So in a set, a second state for the same control is
		// dropped and the first one stays.
		return o instanceof StateItem && name != null && name.equals(((StateItem) o).name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
