/*
 * Two static checks decide whether a sequence flow's skip expression applies.
 * isSkipExpressionEnabled reads only the expression text and the enabling process variable.
 * shouldSkipFlowElement evaluates the expression through the engine's expression manager, and it
 * does not check the variable itself.
 */
package kd.bos.workflow.engine.impl.bpmn.helper;

import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFException;

/**
 * Skip expressions of sequence flows: they count only when the process variable
 * "_ACTIVITI_SKIP_EXPRESSION_ENABLED" is true, and then a flow whose expression holds is taken.
 */
public final class SkipExpressionUtil {

    public static final String SKIP_EXPRESSION_ENABLED = "_ACTIVITI_SKIP_EXPRESSION_ENABLED";

    private SkipExpressionUtil() {
    }

    public static boolean isSkipExpressionEnabled(VariableScope execution, String skipExpression) {
        // A null or blank expression returns false before the variable is read, so a flow without
        // an expression never looks up the scope.
        if (skipExpression == null || skipExpression.trim().isEmpty()) {
            return false;
        }
        Object enabled = execution.getVariable(SKIP_EXPRESSION_ENABLED);
        if (enabled == null) {
            return false;
        }
        if (enabled instanceof Boolean) {
            return (Boolean)enabled;
        }
        // The text is trimmed and parsed case-insensitively: "TRUE " gives true, while "yes" or
        // "1" give false rather than an error.
        if (enabled instanceof String) {
            return Boolean.parseBoolean(((String)enabled).trim());
        }
        // Any other type, such as an Integer 1, ends evaluation with an exception instead of a
        // guess.
        throw new WFException(SKIP_EXPRESSION_ENABLED + " variable does not resolve to a boolean. " + enabled);
    }

    public static boolean shouldSkipFlowElement(CommandContext commandContext, VariableScope execution,
        String skipExpressionString) {
        Expression skipExpression =
            commandContext.getProcessEngineConfiguration().getExpressionManager().createExpression(skipExpressionString);
        Object value = skipExpression.getValue(execution);
        if (value instanceof Boolean) {
            return (Boolean)value;
        }
        // Unlike the enabling variable, this string is not trimmed, so " true" parses to false.
        if (value instanceof String) {
            return Boolean.parseBoolean((String)value);
        }
        // A null value also ends here, because it matches neither instanceof check.
        throw new WFException("Skip expression does not resolve to a boolean: " + skipExpression.getExpressionText());
    }
}
