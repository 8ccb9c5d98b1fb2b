/*
 * Runs one asynchronous workflow job by wrapping it in an ExecuteAsyncJobCmd and passing it to the
 * command executor of the given engine configuration. If that command fails, the failure is logged
 * with its stack trace and handed to handleFailedJob, which delegates to JobUtil.handleFailedJob.
 * If that handling also throws, a KDException carrying the job id and the handling error's stack
 * trace goes up to whoever runs the runnable. A runnable with a null job only logs an error.
 * Subclasses can change the failure path by overriding handleFailedJob.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.ExecuteAsyncJobCmd;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * A default {@link java.lang.Runnable} responsible for executing a {@link kd.bos.workflow.engine.runtime.Job}.
 * 
 * 
 */
public class ExecuteAsyncRunnable implements Runnable {

    private static Log log = LogFactory.getLog(ExecuteAsyncRunnable.class);

    protected ExecuteJob job;

    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    /**
     * Leaves job null, so run only logs an error unless a subclass sets the protected job field
     * first.
     */
    public ExecuteAsyncRunnable(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    public ExecuteAsyncRunnable(ExecuteJob job, ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.job = job;
        this.processEngineConfiguration = processEngineConfiguration;
    }

    public void run() {
        if (job != null) {

            log.info(String.format("ExecuteAsyncRunnable starts running for msg[%s|%s|%s],Thread:[%s-%s] [accountId:%s]",job.getId(),job.getJobHandlerType(),job.getBusinessKey(),Thread.currentThread().getId(),Thread.currentThread().getName(),RequestContext.get().getAccountId()));
            try {
                processEngineConfiguration.getCommandExecutor().execute(new ExecuteAsyncJobCmd(job));
            } catch (Throwable exception) {
                // Throwable is caught, so Errors from the command also take the failed-job path
                // rather than ending the thread directly.
                try {
                    String message = "Job " + job.getId() + " failed to execute, error msg is ["
                            + WfUtils.getExceptionStacktrace(exception) + "],try to handle failed job.";
                    log.info(message);
                    handleFailedJob(exception);
                } catch (Exception e) {
                    // The logged text shows the original job failure, while the KDException wraps
                    // and reports the handling error e.
                    String message =
                            "Job " + job.getId() + " failed to retry, error msg is ["
                                    + WfUtils.getExceptionStacktrace(exception) + "], will throw exceptions to jobprocess.";
                    log.info(message);
                    throw new KDException(e, WFErrorCode.jobExecutingError(), job.getId(), WfUtils.getExceptionStacktrace(e));
                }
            }
            // Reached after success or after the failure was handled; when the KDException is
            // thrown this end message is not logged.
            log.info(String.format("ExecuteAsyncRunnable ends running for msg[%s],Thread:[%s-%s]",job.getId(),Thread.currentThread().getId(),Thread.currentThread().getName()));
        } else {
            log.error("ExecuteAsyncRunnable Job is null!");
        }
    }

    protected void handleFailedJob(Throwable exception) {
        JobUtil.handleFailedJob(processEngineConfiguration, job, exception);

    }

}
