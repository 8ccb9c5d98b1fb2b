/*
 * Command that turns a stored timer job into an executable job. It checks the id, loads the timer
 * job and hands it to the job manager, returning the resulting JobEntity.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.JobNotFoundException;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class MoveTimerToExecutableJobCmd implements Command<JobEntity>, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	protected static Log log = LogFactory.getLog(MoveTimerToExecutableJobCmd.class);
  
	protected Long jobId;
	
	public MoveTimerToExecutableJobCmd(Long jobId) {
		this.jobId = jobId;
	}

	@Override
	public JobEntity execute(CommandContext commandContext) {
		// A null id fails before any lookup, and an id with no timer job raises
		// JobNotFoundException, so the move is attempted only for an existing timer job.
		if(jobId == null) {
			throw new WFIllegalArgumentException("jobId and job is null");
		}
		
		TimerJobEntity timerJob = commandContext.getTimerJobEntityManager().findById(jobId);
		if(timerJob == null) {
			throw new JobNotFoundException(jobId);
		}
				
		log.debug(String.format("Executing timer job %s", timerJob.getId()));
		
		return commandContext.getJobManager().moveTimerJobToExecutableJob(timerJob);
	}

	public Long getJobId() {
		return jobId;
	}
}
