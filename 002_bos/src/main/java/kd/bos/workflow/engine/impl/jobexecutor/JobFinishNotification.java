package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Once the command that handled a job has closed (its data written), tells the job's source (the
 * database or system the job came from) that the job is finished.
 */
public class JobFinishNotification implements CommandContextCloseListener {

    private static final Log logger = LogFactory.getLog(JobFinishNotification.class);

    protected ExecuteJob job;

    public JobFinishNotification(ExecuteJob job) {
        this.job = job;
    }

    @Override
    public void closing(CommandContext commandContext) {
        // nothing to do before the flush
    }

    @Override
    public void afterSessionsFlush(CommandContext commandContext) {
        // nothing to do before the close
    }

    /**
     * Called only after the command closed successfully, so the source never hears of a finished
     * job whose data was not written.
     */
    @Override
    public void closed(CommandContext commandContext) {
        // The strategy is chosen by the job's source and job type.
        JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(job.getSource(), job.getJobType());
        // With no strategy for the source, the finish is logged and nobody is notified.
        if (strategy == null) {
            logger.info(String.format("no job handle strategy for job[%s], source[%s]", job.getId(), job.getSource()));
            return;
        }
        // The strategy gets this command's engine configuration before it is notified.
        strategy.setProcessEngineConfiguration(commandContext.getProcessEngineConfiguration());
        strategy.notifyJobFinished(job);
    }

    /**
     * The command failed, so the job stays unfinished at its source.
     */
    @Override
    public void closeFailure(CommandContext commandContext) {
        logger.info(String.format("command of job[%s] failed, job not marked finished", job.getId()));
    }
}
