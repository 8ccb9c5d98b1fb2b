package kd.bos.workflow.engine.impl.bpmn.behavior;

/**
 * Error start event of an event sub-process: reached when an error is caught, it goes on at once.
 */
public class EventSubProcessErrorStartEventActivityBehavior extends FlowNodeActivityBehavior {

    /**
     * No override: the inherited execute leaves at once, conditions evaluated.
     */
    private static final long serialVersionUID = 1L;
}
