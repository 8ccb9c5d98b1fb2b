package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * Event-based gateway: all following catch events are entered (without conditions); each of them
 * waits for its own event.
 */
public class EventBasedGatewayActivityBehavior extends GatewayActivityBehavior {

    private static final long serialVersionUID = 1L;

    @Override
    public void execute(DelegateExecution execution) {
        // Conditions are ignored, so every following catch event is entered and waits for its own
        // event.
        leaveIgnoreConditions(execution);
    }
}
