package kd.bos.workflow.engine.impl.bpmn.behavior;

/**
 * Base of the gateway behaviours.
 */
public abstract class GatewayActivityBehavior extends FlowNodeActivityBehavior {

    /**
     * Adds no behaviour: execute, leave and trigger come from FlowNodeActivityBehavior.
     */
    private static final long serialVersionUID = 1L;
}
