package kd.bos.workflow.engine.impl.util;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * Runs failed jobs (to-dos and messages that could not be sent) again.
 */
public class ToDoJobUtil {

    private ToDoJobUtil() {
    }

    /**
     * Runs the failed job now, as an executable job copied from it, in the current command; a
     * failure is thrown to the caller, which keeps the failed job.
     */
    public static void reExecuteFailedJob(CommandContext commandContext, FailedJobEntity failedJob) {
        // The copy is created by the job entity manager of the command it runs in; the failed job
        // itself is only read here, never changed or removed.
        JobEntity job = commandContext.getJobEntityManager().create();
        job.setJobType(failedJob.getJobType());
        job.setJobHandlerType(failedJob.getJobHandlerType());
        job.setJobHandlerConfiguration(failedJob.getJobHandlerConfiguration());
        job.setExecutionId(failedJob.getExecutionId());
        job.setProcessInstanceId(failedJob.getProcessInstanceId());
        job.setProcessDefinitionId(failedJob.getProcessDefinitionId());
        job.setBusinessKey(failedJob.getBusinessKey());
        job.setEntityNumber(failedJob.getEntityNumber());
        job.setElementId(failedJob.getElementId());
        job.setSource(failedJob.getSource());
        // Retries are not carried over from the failed job; the copy always starts at zero.
        job.setRetries(0);
        // This runs synchronously in the current command. An exception reaches the caller, and the
        // failed job stays as it was.
        commandContext.getJobManager().execute(job);
    }
}
