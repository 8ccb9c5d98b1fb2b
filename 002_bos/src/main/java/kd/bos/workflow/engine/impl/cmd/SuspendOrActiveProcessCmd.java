/*
 * Picks the suspend or the activate command by a flag and runs the chosen one in the same command
 * context.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Suspends (true) or activates (false) a process instance.
 */
public class SuspendOrActiveProcessCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long processInstanceId;
    /**
     * true means suspend and false means activate.
     */
    private boolean suspend;

    public SuspendOrActiveProcessCmd(Long processInstanceId, boolean suspend) {
        this.processInstanceId = processInstanceId;
        this.suspend = suspend;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Suspending goes through the one-argument constructor, so no reason and no type are
        // stored.
        if (suspend) {
            return new SuspendProcessInstanceCmd(processInstanceId).execute(commandContext);
        }
        return new ActivateProcessInstanceCmd(processInstanceId).execute(commandContext);
    }
}
