/*
 * Builds the configure panel's text for a list of field settings: each map gives its field name,
 * or its field number when the name is missing, then localized markers for hidden and editable,
 * joined by full-width semicolons; other values get their plain text.
 */
package kd.bos.workflow.design.property.alias;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * The text of a bill page attribute configuration: each configured field by name, with what is
 * set on it (hidden, editable), separated by "；".
 */
public class BillPageAttrAliasConverter implements IAliasConverter {

	@Override
	public String convert(Object value) {
		// A value that is not a list, null included, gets the same text as the factory's default
		// converter.
		if (!(value instanceof List)) {
			return value == null ? "" : value.toString();
		}
		StringBuilder text = new StringBuilder();
		for (Object o : (List<?>) value) {
			if (!(o instanceof Map)) {
				continue;
			}
			Map<?, ?> item = (Map<?, ?>) o;
			Object name = item.get("fieldname");
			// If both keys are missing, StringBuilder.append writes "null".
			if (name == null) {
				name = item.get("fieldnumber");
			}
			// The separator goes only before items after the first, so skipped non-map entries
			// leave no empty slots.
			if (text.length() > 0) {
				text.append('；');
			}
			text.append(name);
			// Only Boolean.TRUE counts here; the text "true" adds no marker.
			if (Boolean.TRUE.equals(item.get("hide"))) {
				text.append('(').append(ResManager.loadKDString("隐藏", "BillPageAttrAliasConverter_1", "bos-wf-formplugin",
						new Object[0])).append(')');
			}
			if (Boolean.TRUE.equals(item.get("modify"))) {
				text.append('(').append(ResManager.loadKDString("可修改", "BillPageAttrAliasConverter_2",
						"bos-wf-formplugin", new Object[0])).append(')');
			}
		}
		return text.toString();
	}
}
