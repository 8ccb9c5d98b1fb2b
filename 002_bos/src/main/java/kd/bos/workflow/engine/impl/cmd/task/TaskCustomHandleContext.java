package kd.bos.workflow.engine.impl.cmd.task;

/**
 * The handling context of a task opened on a custom (plug-in) page: the same questions as for an
 * approval page, without the node's model.
 */
public class TaskCustomHandleContext extends AgentTaskHandleContext {

    /**
     * Declares no state of its own. Everything it holds comes from AgentTaskHandleContext.
     */
    private static final long serialVersionUID = 1L;
}
