/*
 * Failure handler that either dead-letters a JobEntity or puts it straight back for execution,
 * without computing a new due date.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.ErrorHandlerStrategy;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;

public class JobImmediateReSendCmd extends JobErrorHandleCmd{
    
    public JobImmediateReSendCmd(ExecuteJob job, Throwable exception,ErrorHandlerStrategy strategy) {
    	super(job, exception, strategy);
    }
    
    @Override
	protected AbstractJobEntity innerExecute(CommandContext commandContext,ILocalJobHandleStrategy strategy){
    	AbstractJobEntity newJobEntity = null;
        if(job instanceof JobEntity) {
			// Dead-letters when the job's remaining retries are at or below the strategy's count,
			// e.g. 3 against 3. Jobs that are not JobEntity fall through, and null is returned.
			if(job.getRetries() <= errorStrategy.getRetries()){
				//重试次数超了则移动到异常表
				newJobEntity = commandContext.getJobManager().moveJobToDeadLetterJob(job,exception);
				updateJobStatus(commandContext,strategy);
			}else {
                // Workflow-sourced jobs are resent in place and returned as they are, skipping
                // updateJobStatus; other sources get a new entity from reSendExecutableJobByJob.
                if (JobHandleStrategyFactory.isFromWF(job.getSource())) {
                    commandContext.getJobManager().reSendExecutableJob((JobEntity) job);
                    return (AbstractJobEntity) job;
                }
				//重新放入消息队列
				newJobEntity = commandContext.getJobManager().reSendExecutableJobByJob((JobEntity)job);
				updateJobStatus(commandContext,strategy);
			}
        }
        return newJobEntity;
    }
    
    
   
}
