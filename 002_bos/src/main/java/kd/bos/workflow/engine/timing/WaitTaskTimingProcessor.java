package kd.bos.workflow.engine.timing;

import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * The wait of a wait task is over: the execution waiting at the node is triggered and goes on; a
 * condition wait ("timing") whose condition does not hold waits its duration again.
 */
public class WaitTaskTimingProcessor implements ITimingProcessor {

    @Override
    public void execute(CommandContext commandContext, ExecutionEntity execution, String elementId) {
        // The execution must stand at a WaitTask; any other element type throws ClassCastException
        // here.
        TimingModel timingModel = ((WaitTask)execution.getCurrentFlowElement()).getTimingModel();
        // Only a "timing" wait checks its condition. When it does not hold, a new timer job for a
        // full duration is stored and the execution keeps waiting.
        if ("timing".equals(timingModel.getType()) && !ConditionUtil.hasTrueCondition(timingModel.getCondition(), execution, null)) {
            TimingModelUtil.asyncExecuteByTime(timingModel, TimingFactory.WAIT_TASK, commandContext, execution);
            return;
        }
        // Every other wait type, and a met condition, moves on at once.
        Context.getAgenda().planTriggerExecutionOperation(execution);
    }
}
