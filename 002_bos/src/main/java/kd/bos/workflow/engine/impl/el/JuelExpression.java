/*
 * Reads and writes one parsed EL value expression against a workflow variable scope. Each call
 * asks the expression manager for an EL context built for that scope, then delegates to the parsed
 * expression. Failures are rethrown as WFException naming the expression text, so the caller sees
 * which expression failed. Only the text is serialized: the parsed expression and the manager are
 * transient, so both are null after deserialization until they are set again.
 */
package kd.bos.workflow.engine.impl.el;

import javax.el.ELContext;
import javax.el.PropertyNotFoundException;
import javax.el.ValueExpression;

import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.exception.WFException;

/**
 * An expression parsed by juel; it is evaluated in an EL context built for the given scope.
 */
public class JuelExpression implements Expression {

    private static final long serialVersionUID = 1L;

    protected String expressionText;
    protected transient ValueExpression valueExpression;
    protected transient ExpressionManager expressionManager;

    public JuelExpression(ValueExpression valueExpression, ExpressionManager expressionManager, String expressionText) {
        this.valueExpression = valueExpression;
        this.expressionManager = expressionManager;
        this.expressionText = expressionText;
    }

    @Override
    public Object getValue(VariableScope variableScope) {
        ELContext elContext = expressionManager.getElContext(variableScope);
        try {
            return valueExpression.getValue(elContext);
        } catch (PropertyNotFoundException e) {
            // A name that no resolver could find gets its own message, separate from other
            // evaluation errors.
            throw new WFException(String.format("Unknown property used in expression: %s", expressionText), e);
        } catch (WFException e) {
            // A WFException raised during evaluation, for example by the scope, is rethrown
            // unchanged rather than wrapped.
            throw e;
        } catch (RuntimeException e) {
            throw new WFException(String.format("Error while evaluating expression: %s", expressionText), e);
        }
    }

    @Override
    public void setValue(Object value, VariableScope variableScope) {
        ELContext elContext = expressionManager.getElContext(variableScope);
        try {
            // Every runtime exception gets the one setting message here, including
            // PropertyNotFoundException, which is a runtime EL exception.
            valueExpression.setValue(elContext, value);
        } catch (RuntimeException e) {
            throw new WFException(String.format("Error while setting value of expression: %s", expressionText), e);
        }
    }

    @Override
    public String getExpressionText() {
        return expressionText;
    }

    @Override
    public String toString() {
        // After deserialization the transient parsed expression is null, so the stored text is
        // shown instead.
        return valueExpression != null ? valueExpression.getExpressionString() : expressionText;
    }
}
