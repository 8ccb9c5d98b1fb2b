package kd.bos.workflow.bpmn.graph.model;

import java.util.Map;

/**
 * Values from the designer JSON: the process properties and the current node's properties.
 */
public class JsonValueContext implements IValueContext {

	private final Map<String, Object> processProperties;

	private final Map<String, Object> nodeProperties;

	/**
	 * Both maps are kept as given, so later changes to them show in the lookups.
	 */
	public JsonValueContext(Map<String, Object> processProperties, Map<String, Object> nodeProperties) {
		this.processProperties = processProperties;
		this.nodeProperties = nodeProperties;
	}

	@Override
	public Object getProcessValue(String path) {
		return valueAt(processProperties, path);
	}

	@Override
	public Object getNodeValue(String path) {
		return valueAt(nodeProperties, path);
	}

	/**
	 * The value under a dotted path of nested maps, or null.
	 */
	@SuppressWarnings("unchecked")
	static Object valueAt(Map<String, Object> properties, String path) {
		Object current = properties;
		// "billSetting.formKey" reads the "formKey" entry of the "billSetting" map. A null map, a
		// missing key or a non-map value part way along gives null.
		for (String part : path.split("\\.")) {
			if (!(current instanceof Map)) {
				return null;
			}
			current = ((Map<String, Object>) current).get(part);
		}
		return current;
	}

}
