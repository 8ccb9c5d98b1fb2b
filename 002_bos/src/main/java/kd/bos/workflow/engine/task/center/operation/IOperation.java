package kd.bos.workflow.engine.task.center.operation;

import java.util.Map;

import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;

/**
 * An operation the task centre runs on a task (transfer, circulate, expiry handling, ...).
 */
public interface IOperation {

    /**
     * params carries request values such as "userId" and the JSON under "params".
     */
    void execute(OperationContext context, Map<String, Object> params);
}
