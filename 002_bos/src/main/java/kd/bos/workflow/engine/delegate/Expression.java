package kd.bos.workflow.engine.delegate;

import java.io.Serializable;

/**
 * A parsed expression (for example "${amount > 100}") evaluated against a variable scope.
 */
public interface Expression extends Serializable {

    /**
     * Resolves the expression's variables from the given scope.
     */
    Object getValue(VariableScope variableScope);

    void setValue(Object value, VariableScope variableScope);

    String getExpressionText();
}
