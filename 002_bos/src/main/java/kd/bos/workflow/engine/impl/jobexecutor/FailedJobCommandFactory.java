package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Gives the command that handles a failed job (retry later, resend at once or move to the dead
 * letters).
 */
public interface FailedJobCommandFactory {

    /**
     * The exception is what the job's run threw. The returned command decides what happens to the
     * job next.
     */
    Command<Object> getCommand(ExecuteJob job, Throwable exception);
}
