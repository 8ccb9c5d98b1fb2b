package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Runs the jobs of one handler type (the job's jobHandlerType): the configuration is the job's
 * handler configuration, the execution the one the job belongs to (null when none).
 */
public interface JobHandler {

    /**
     * Must equal the jobHandlerType of the jobs this handler is meant to run.
     */
    String getType();

    /**
     * Runs in the job's command context, so what the handler writes is committed or rolled back
     * with the job.
     */
    void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext);
}
