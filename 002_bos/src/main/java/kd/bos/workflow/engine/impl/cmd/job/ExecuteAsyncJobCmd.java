/*
 * Runs one async job inside the command context by logging it and passing it to the job manager's
 * execute.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Runs an async job now: its handler does the work and the job is removed.
 */
public class ExecuteAsyncJobCmd implements Command<Object>, Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(ExecuteAsyncJobCmd.class);
    /**
     * Transient, so after deserialization this is null and execute throws.
     */
    private final transient ExecuteJob job;

    public ExecuteAsyncJobCmd(ExecuteJob job) {
        this.job = job;
    }

    @Override
    public Object execute(CommandContext commandContext) {
        if (job == null) {
            // Fails before anything is logged or the job manager is called.
            throw new WFIllegalArgumentException("job is null");
        }
        // Logs the id and handler type before running, so a job that fails later can still be
        // traced.
        log.info(String.format("execute async job %s [%s]", job.getId(), job.getJobHandlerType()));
        commandContext.getJobManager().execute(job);
        return null;
    }
}
