package kd.bos.workflow.engine.timing;

import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The wait of a wait task is over: the execution waiting at the node is triggered and goes on.
 */
public class WaitTaskTimingProcessor implements ITimingProcessor {

    @Override
    public void execute(CommandContext commandContext, ExecutionEntity execution, String elementId) {
        Context.getAgenda().planTriggerExecutionOperation(execution);
    }
}
