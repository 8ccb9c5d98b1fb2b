package kd.bos.workflow.engine.impl.util;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.context.RequestContext;

/**
 * Text for the modification log of process models.
 */
public class ModelModifyLogUtils {

    private ModelModifyLogUtils() {
    }

    /**
     * The readable text of a condition rule in model JSON: its "showtext" (in the current
     * language when it has several), else its "expression"; "" for no rule.
     */
    public static String getRuleExpression(JsonNode ruleNode) {
        if (ruleNode == null || ruleNode.isNull()) {
            return "";
        }
        JsonNode showText = ruleNode.get("showtext");
        if (showText != null && !showText.isNull()) {
            if (showText.isObject()) {
                // The key is the Lang enum name, so showtext must be keyed by those names.
                String lang = RequestContext.get().getLang().name();
                JsonNode text = showText.get(lang);
                if (text == null || text.asText().isEmpty()) {
                    // If the current language is missing or empty, the first language in the
                    // object is used.
                    text = showText.elements().hasNext() ? showText.elements().next() : null;
                }
                if (text != null && !text.asText().isEmpty()) {
                    return text.asText();
                }
            } else if (!showText.asText().isEmpty()) {
                return showText.asText();
            }
        }
        JsonNode expression = ruleNode.get("expression");
        return expression == null || expression.isNull() ? "" : expression.asText();
    }
}
