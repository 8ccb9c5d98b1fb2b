package kd.bos.workflow.design.util;

import com.alibaba.fastjson.JSONObject;

/**
 * Helpers of conditional rules as the designer keeps them (a JSON object with the rule and its
 * text under "showtext").
 */
public class ConditionalRuleUtil {

	private ConditionalRuleUtil() {
	}

	/** The text of a rule in the current language; null for no rule. */
	public static String getShowText(JSONObject rule) {
		// An empty rule object counts the same as no rule.
		if (rule == null || rule.isEmpty()) {
			return null;
		}
		// This gives the text for the current language from the stored "showtext".
		return DesignerPluginUtil.getLocaleValue(rule.get("showtext"));
	}
}
