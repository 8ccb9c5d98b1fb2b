package kd.bos.workflow.engine.task.center.operation.expire;

import java.util.Map;

import kd.bos.workflow.engine.task.center.operation.IOperation;

/**
 * An operation run when a task expires; its meta is offered in the node's expiry settings.
 */
public interface IExpireOperation extends IOperation {

    /**
     * The keys and values the node's expiry settings offer for this operation.
     */
    Map<String, Object> getOperationMeta();
}
