package kd.bos.workflow.engine.impl.bpmn.behavior;

/**
 * Plain start event: the process goes on at once.
 */
public class NoneStartEventActivityBehavior extends FlowNodeActivityBehavior {

    /**
     * No override: the inherited execute leaves at once through the outgoing flows.
     */
    private static final long serialVersionUID = 1L;
}
