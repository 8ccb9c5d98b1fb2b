package kd.bos.workflow.engine.impl;

/**
 * Builds the tag value of a workflow trace span from its parts, e.g. ("TakeOutgoingOperation",
 * "UserTask1") gives "TakeOutgoingOperation[UserTask1]".
 */
public class WfTracerHelper {

    private WfTracerHelper() {
    }

    /**
     * A null name counts as empty, and no values adds no brackets: ("Op") gives "Op", ("Op", "a",
     * "b") gives "Op[a,b]".
     */
    public static String wrapTagValue(String name, String... values) {
        StringBuilder sb = new StringBuilder(name == null ? "" : name);
        if (values != null && values.length > 0) {
            sb.append('[');
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(values[i]);
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
