package kd.bos.workflow.engine.impl.bpmn.behavior;

/**
 * Plain end event: the execution leaves; having no outgoing flow, it ends (and with it the
 * process instance once no other branch is active).
 */
public class NoneEndEventActivityBehavior extends FlowNodeActivityBehavior {

    /**
     * No override: the inherited execute calls leave, with conditions evaluated.
     */
    private static final long serialVersionUID = 1L;
}
