package kd.bos.workflow.design.property.alias;

/**
 * Makes the alias converter of a configuration page: the page that edits the value names the
 * converter. A page without its own converter shows the value's plain text.
 */
public class AliasConverterFactory {

	private AliasConverterFactory() {
	}

	public static IAliasConverter create(String formId) {
		// Only the bill page attribute page has its own converter.
		if ("wf_billpageattrcfg".equals(formId)) {
			return new BillPageAttrAliasConverter();
		}
		// Every other page shows toString of the value, and an empty text for null.
		return value -> value == null ? "" : value.toString();
	}
}
