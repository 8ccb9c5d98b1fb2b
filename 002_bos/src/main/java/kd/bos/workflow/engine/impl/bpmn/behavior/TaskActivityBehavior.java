package kd.bos.workflow.engine.impl.bpmn.behavior;

/**
 * Behaviour of a plain task: nothing to do, the node is passed at once.
 */
public class TaskActivityBehavior extends AbstractBpmnActivityBehavior {

    /**
     * No override: the inherited behaviour passes the node at once.
     */
    private static final long serialVersionUID = 1L;
}
