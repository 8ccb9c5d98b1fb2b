package kd.bos.workflow.engine.timing;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * What happens when a node's timing (定时) is due, for one timing type.
 */
public interface ITimingProcessor {

    /**
     * Runs when a node's timing of this processor's type is due; execution is the one at that
     * node.
     */
    void execute(CommandContext commandContext, ExecutionEntity execution, String elementId);
}
