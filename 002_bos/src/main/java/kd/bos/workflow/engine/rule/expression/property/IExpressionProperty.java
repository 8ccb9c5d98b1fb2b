package kd.bos.workflow.engine.rule.expression.property;

/**
 * A property offered in the expression editor: its number (one path segment) and display name.
 */
public interface IExpressionProperty {

    /**
     * Matched case-insensitively against one segment of a condition expression when the path is
     * resolved.
     */
    String getNumber();

    String getName();
}
