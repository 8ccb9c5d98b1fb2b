/*
 * Throws compensation for one named activity in the current process instance, then continues. It
 * looks up that activity's compensate subscriptions and hands them, with this execution, to
 * ScopeUtil.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.List;

import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.ThrowEvent;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.bpmn.helper.ScopeUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CompensateEventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Intermediate compensation throw event: compensation of the referenced activity (its compensate
 * subscriptions in this process instance) is thrown, then the process goes on.
 */
public class IntermediateThrowCompensationEventActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected ThrowEvent throwEvent;
    protected CompensateEventDefinition compensateEventDefinition;

    public IntermediateThrowCompensationEventActivityBehavior(ThrowEvent throwEvent,
        CompensateEventDefinition compensateEventDefinition) {
        this.throwEvent = throwEvent;
        this.compensateEventDefinition = compensateEventDefinition;
    }

    @Override
    public void execute(DelegateExecution execution) {
        // Without an activity reference no compensation is thrown and the event just passes on.
        String activityRef = compensateEventDefinition.getActivityRef();
        if (activityRef != null && !activityRef.isEmpty()) {
            List<CompensateEventSubscriptionEntity> subscriptions = Context.getCommandContext()
                .getEventSubscriptionEntityManager()
                .findCompensateEventSubscriptionsByProcessInstanceIdAndActivityId(execution.getProcessInstanceId(), activityRef);
            // The flag passed is the negation of waitForCompletion, so it is true when the event
            // does not wait for compensation to finish.
            ScopeUtil.throwCompensationEvent(subscriptions, (ExecutionEntity)execution,
                !compensateEventDefinition.isWaitForCompletion());
        }
        // Reached on both branches, right after the compensation call returns.
        leave(execution);
    }
}
