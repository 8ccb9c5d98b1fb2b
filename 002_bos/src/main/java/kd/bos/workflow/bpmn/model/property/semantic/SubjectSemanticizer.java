/*
 * Turns a JSON array of audit-point entries into readable, localized text, one line per entry.
 * convert parses the value, reads the timing, rule, type and customSubject fields of each entry
 * and formats them as label and value pairs. translate supplies the labels for both the field
 * names and the timing values normal and reject. The path field is only stored and exposed through
 * its accessors; neither convert nor translate reads it.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ModelModifyLogUtils;

public class SubjectSemanticizer implements Semanticizer {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * These JSON field names are also passed to translate, so each one doubles as the key for its
     * display label.
     */
    private final static String TIMING = "timing";
    private final static String RULE = "rule";
    private final static String TYPE = "type";
    private final static String CUSTOMSUBJECT = "customSubject";

    public SubjectSemanticizer(String path) {
        this.path = path;
    }

    @Override
    public String convert(String value, String elementType) {
        // A null or non-array node skips the loop and leaves the builder empty, so the original
        // value is returned unchanged.
        JsonNode valueNode = BpmnDiffUtil.getNode(value);
        StringBuilder sb = new StringBuilder();
        if (valueNode != null && valueNode.isArray()) {
            Iterator<JsonNode> valueIt = valueNode.iterator();
            // The size is kept only to tell the last entry apart, so that no newline trails it.
            int size = valueNode.size();
            int index = 0;
            while (valueIt.hasNext()) {
                JsonNode auditPointNode = valueIt.next();
                JsonNode timingNode = auditPointNode.get(TIMING);
                String timing = null;
                if (timingNode != null) {
                    timing = timingNode.asText();
                }

                JsonNode ruleNode = auditPointNode.get(RULE);
                // The rule node is turned into readable text by ModelModifyLogUtils rather than
                // read as plain text like the other fields.
                String ruleExpression = ModelModifyLogUtils.getRuleExpression(ruleNode);

                JsonNode typeNode = auditPointNode.get(TYPE);
                String type = null;
                if (typeNode != null) {
                    type = typeNode.asText();
                }

                JsonNode customSubjectNode = auditPointNode.get(CUSTOMSUBJECT);
                String customSubject = null;
                if (customSubjectNode != null) {
                    customSubject = customSubjectNode.asText();
                }
                // Each entry becomes "label：value；" four times: timing, rule, type, then content.
                // Only the timing value is translated, so normal or reject show as their labels. A
                // missing field appends the text null, because StringBuilder renders a null String
                // that way.
                sb.append(translate(TIMING)).append("：").append(translate(timing)).append("；").append(translate(RULE)).append("：").append(ruleExpression).append("；")
                        .append(translate(TYPE)).append("：").append(type).append("；").append(translate(CUSTOMSUBJECT)).append("：").append(customSubject).append("；");

                // The comparison uses the index before the increment. For three entries, newlines
                // follow entries 0 and 1 only.
                if(index++ != size -1){
                    sb.append("\n");
                }
            }
        }
        String showValue = sb.toString();
        // An empty result (non-array input or an empty array) falls back to the raw input.
        return WfUtils.isEmpty(showValue) ? value : showValue;
    }

    @Override
    public String translate(String prop) {
        // A null prop yields null, which the caller's append then prints as null.
        if (prop == null) {
            return null;
        }
        // Field names and timing values share one switch. Any other key, such as an unknown timing
        // value, is returned as is.
        switch (prop) {
            case "timing":
                return ResManager.loadKDString("时机", "SubjectSemanticizer_0", "bos-wf-engine",
                        new Object[0]);
            case "rule":
                return ResManager.loadKDString("条件", "SubjectSemanticizer_1", "bos-wf-engine",
                        new Object[0]);
            case "type":
                return ResManager.loadKDString("类型", "SubjectSemanticizer_2", "bos-wf-engine",
                        new Object[0]);
            case "customSubject":
                return ResManager.loadKDString("内容", "SubjectSemanticizer_3", "bos-wf-engine",
                        new Object[0]);
            case "normal":
                return ResManager.loadKDString("正常进入时", "SubjectSemanticizer_4", "bos-wf-engine",
                        new Object[0]);
            case "reject":
                return ResManager.loadKDString("驳回进入时", "SubjectSemanticizer_5", "bos-wf-engine",
                        new Object[0]);
            default:
                return prop;
        }
    }
}
