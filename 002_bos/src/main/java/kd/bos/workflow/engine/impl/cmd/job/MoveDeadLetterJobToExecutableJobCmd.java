/*
 * Turns a dead-letter job back into an executable one. It loads the dead-letter record by id and
 * copies the job type, handler, configuration and the process, bill and element references onto a
 * new job. The new job gets the caller's retry count, the CREATED state, the workflow source and
 * the current time. The dead-letter record is then deleted, and the new job is scheduled and
 * returned.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;
import java.util.Date;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Gives a dead-letter job another chance: it becomes an executable job again with the given
 * number of retries and is scheduled.
 */
public class MoveDeadLetterJobToExecutableJobCmd implements Command<JobEntity>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long jobId;
    private int retries;

    public MoveDeadLetterJobToExecutableJobCmd(Long jobId, int retries) {
        this.jobId = jobId;
        this.retries = retries;
    }

    @Override
    public JobEntity execute(CommandContext commandContext) {
        DeadLetterJobEntity deadLetterJob = commandContext.getDeadLetterJobEntityManager().findById(jobId);
        if (deadLetterJob == null) {
            // An unknown id stops the command before anything is created or deleted.
            throw new WFIllegalArgumentException("no dead letter job " + jobId);
        }
        JobEntity job = commandContext.getJobEntityManager().create();
        job.setJobType(deadLetterJob.getJobType());
        job.setJobHandlerType(deadLetterJob.getJobHandlerType());
        job.setJobHandlerConfiguration(deadLetterJob.getJobHandlerConfiguration());
        job.setExecutionId(deadLetterJob.getExecutionId());
        job.setProcessInstanceId(deadLetterJob.getProcessInstanceId());
        job.setProcessDefinitionId(deadLetterJob.getProcessDefinitionId());
        job.setBusinessKey(deadLetterJob.getBusinessKey());
        job.setEntityNumber(deadLetterJob.getEntityNumber());
        job.setOperation(deadLetterJob.getOperation());
        job.setElementId(deadLetterJob.getElementId());
        job.setSource(JobHandleStrategyFactory.getWFSource());
        // The retry count comes from the caller, not from the old job; retries = 3 gives three
        // more tries, whatever the job had left.
        job.setRetries(retries);
        job.setState(JobStateEnum.CREATED.getNumber());
        job.setCreateDate(new Date());
        // The dead-letter record is removed before the new job is scheduled, and the returned job
        // is the new entity, not the dead-letter one.
        commandContext.getDeadLetterJobEntityManager().delete(deadLetterJob);
        commandContext.getJobManager().scheduleAsyncJob(job);
        return job;
    }
}
