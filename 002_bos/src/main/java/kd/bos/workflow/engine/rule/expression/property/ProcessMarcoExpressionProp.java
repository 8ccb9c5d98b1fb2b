package kd.bos.workflow.engine.rule.expression.property;

/**
 * An expression property that is part of the process structure (a macro or extension under
 * "proc") rather than a bill field; its structure number is its path in that structure.
 */
public class ProcessMarcoExpressionProp extends ExpressionProperty {

    private static final long serialVersionUID = 1L;
    /**
     * The class configured in wf_expressionext that evaluates this property. It stays null for the
     * "proc" root, which no extension row backs.
     */
    private String parseClass;

    public String getParseClass() {
        return parseClass;
    }

    public void setParseClass(String parseClass) {
        this.parseClass = parseClass;
    }
}
