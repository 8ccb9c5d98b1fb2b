package kd.bos.workflow.engine.enumeration;

/**
 * Tells a task listener whether it is invoked from a withdraw or from any other action.
 */
public enum TaskListenerInvocationType {
    WITHDRAW,
    /**
     * Covers every action that is not a withdraw.
     */
    NOTWITHDRAW
}
