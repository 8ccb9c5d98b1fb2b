package kd.bos.workflow.design.util;

import java.util.Map;

/**
 * Helpers of the participant configuration (the receivers of messages, the participants of
 * nodes).
 */
public class ParticipantConfigureHelper {

	private ParticipantConfigureHelper() {
	}

	/** The page cache key under which the participant data of an entity is kept. */
	public static String getDatasCacheKey(String entity) {
		return "participant_datas_" + entity;
	}

	/**
	 * The text of one participant setting: its name, else its shown text, else its value (each may
	 * be kept in several languages).
	 */
	public static String getTextFromParams(Map<String, Object> params) {
		if (params == null) {
			return "";
		}
		// An empty text counts as missing and the next key is tried. When none has text the result
		// is "", never null.
		for (String key : new String[] {"name", "showtext", "value"}) {
			String text = DesignerPluginUtil.getLocaleValue(params.get(key));
			if (text != null && !text.isEmpty()) {
				return text;
			}
		}
		return "";
	}
}
