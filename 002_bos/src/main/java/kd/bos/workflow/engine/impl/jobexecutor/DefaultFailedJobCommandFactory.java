/*
 * Chooses the command run when a job fails, based on the error-handling strategy found for the job
 * and its exception. An immediate retry type gives an immediate resend command; anything else,
 * including a missing strategy, gives a regular retry command.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import kd.bos.workflow.engine.impl.cmd.job.JobImmediateReSendCmd;
import kd.bos.workflow.engine.impl.cmd.job.JobRetryCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.ExceptionUtil;

public class DefaultFailedJobCommandFactory implements FailedJobCommandFactory {

  @Override
  public Command<Object> getCommand(ExecuteJob job, Throwable exception) {
	  ErrorHandlerStrategy strategy = ExceptionUtil.getErrorHandleStrategy(job, exception);
		// The resend is used only when a strategy exists and its retry type equals the IMMEDIATELY
		// code.
		if (strategy != null && strategy.getRetryType().equals(RetryType.IMMEDIATELY.getCode()))
			return new JobImmediateReSendCmd(job, exception, strategy);
    // The strategy passed here may be null.
    return new JobRetryCmd(job, exception,strategy);
  }

}
