package kd.bos.workflow.design.plugin.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * A change the designer control is told to make on one item: set a property of the item (within
 * a group, when given) to a value. The view is the page the change comes from.
 */
public class Directive {
	private final String itemId;
	private final String group;
	private final String property;
	private final Object value;
	/**
	 * Being transient, the view does not travel with the directive and is left out of toMap.
	 */
	private final transient IFormView view;

	public Directive(String itemId, String group, String property, Object value, IFormView view) {
		this.itemId = itemId;
		this.group = group;
		this.property = property;
		this.value = value;
		this.view = view;
	}

	public String getItemId() {
		return itemId;
	}

	public String getGroup() {
		return group;
	}

	public String getProperty() {
		return property;
	}

	public Object getValue() {
		return value;
	}

	public IFormView getView() {
		return view;
	}

	/** The directive as the client takes it. */
	public Map<String, Object> toMap() {
		// A LinkedHashMap keeps the keys in this order. A null group is still sent, as a null
		// entry.
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("itemId", itemId);
		m.put("group", group);
		m.put("property", property);
		m.put("value", value);
		return m;
	}
}
