package kd.bos.workflow.engine.rule.ext;

import kd.bos.workflow.api.AgentExecution;

/**
 * Evaluates an expression extension (wf_expressionext): from the running process and the value
 * reached so far in the expression to the extension's value.
 */
public interface IExtExpressionParse {

    /**
     * param is the value the expression has reached before this segment; the result carries the
     * path on.
     */
    Object parseExpression(AgentExecution execution, Object param);
}
