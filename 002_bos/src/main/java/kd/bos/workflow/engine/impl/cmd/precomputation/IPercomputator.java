package kd.bos.workflow.engine.impl.cmd.precomputation;

import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Precomputes one kind of node: what happens when the path passes through it and when it leaves.
 */
public interface IPercomputator {

    /**
     * Boxed Boolean, so an implementation may return null. Compare with Boolean.TRUE rather than
     * unboxing.
     */
    Boolean isCanLeave();

    void through(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode);

    void leave(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode);
}
