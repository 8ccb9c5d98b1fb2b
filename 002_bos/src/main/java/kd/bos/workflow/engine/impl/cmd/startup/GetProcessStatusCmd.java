/*
 * Command that reports the workflow status of one business key by checking sources in priority
 * order. It looks first at pending jobs of the six start and continuation handler types, then
 * suspended jobs of the same types, then active executions, then the latest historic instance.
 * Pending jobs map to running or retry states depending on whether an exception message is
 * recorded, suspended jobs map to suspend states, and instances map to finished or waiting. The
 * first source with a hit decides the result, and NONE means nothing was found.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.Iterator;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntity;
import kd.bos.workflow.service.ProcessStatusEnum;

public class GetProcessStatusCmd implements Command<ProcessStatusEnum> {

	private String businessKey;

	/**
	 * Id of a job that filterCurJob excludes from the pending-job check; a null value excludes
	 * none.
	 */
	private Long curJobId;

	public GetProcessStatusCmd(String businessKey, Long curJobId) {
		this.businessKey = businessKey;
		this.curJobId = curJobId;
	}

	@Override
	public ProcessStatusEnum execute(CommandContext commandContext) {
		List<JobEntity> jobs = commandContext.getJobEntityManager().findJobByMsgTypeAndBusKey(
				new String[] { "address-process-event", "start-process-event",
						"start-callactivity-event", "async-continuation",
						"multi-async-continuation", "async-trigger" },
				businessKey);
		if(null != jobs) {
			filterCurJob(jobs);
		}
		if (jobs != null && jobs.size() > 0) {
			// Only the first job in the list returned by the manager is examined; with no recorded
			// exception it counts as running, otherwise as retrying.
			JobEntity job = jobs.get(0);
			if (WfUtils.isEmpty(job.getExceptionMessage())) {
				return getRunningState(job);
			} else {
				return getRetryState(job);
			}
		}
		List<SuspendedJobEntity> suspendJobs = commandContext.getSuspendedJobEntityManager()
				.findJobByMsgTypeAndBusKey(
						new String[] { "address-process-event", "start-process-event",
								"start-callactivity-event", "async-continuation",
								"multi-async-continuation", "async-trigger" },
						businessKey);
		if (suspendJobs != null && suspendJobs.size() > 0) {
			return getSuspendState(suspendJobs.get(0));
		}

		// For an active execution no history query is made; a new instance is built, and the
		// end-time check below classifies it.
		HistoricProcessInstance ps = null;
		boolean existProcess = commandContext.getExecutionEntityManager()
				.existActiveExecutionsByBusinessKey(businessKey);
		if (existProcess) {
			ps = new HistoricProcessInstanceEntityImpl();
		} else {
			ps = commandContext.getHistoricProcessInstanceEntityManager()
					.findLatestHistoricProcessInstanceByBusinessKey(businessKey);
		}
		if (ps != null) {
			// An end time marks a finished instance; without one the process is still waiting.
			if (ps.getEndTime() != null) {
				return ProcessStatusEnum.PROCESSNORMALFINISHED;
			}
			else {
				return  ProcessStatusEnum.PROCESSWAIT;
			}
		}
		return ProcessStatusEnum.NONE;
	}

	private ProcessStatusEnum getSuspendState(SuspendedJobEntity job) {
		switch (job.getJobHandlerType()) {
			case "address-process-event": {
				return ProcessStatusEnum.ADDRESSMSGSUSPEND;
			}
			case "start-process-event":
			case "start-callactivity-event": {
				return ProcessStatusEnum.STARTMSGSUSPEND;
			}
			case "async-continuation":
			case "async-trigger":
			case "multi-async-continuation": {
				return ProcessStatusEnum.PROCESSSUSPEND;
			}
		}
		// A handler type outside the listed cases returns null, as in the other two mappings.
		return null;
	}

	private ProcessStatusEnum getRetryState(JobEntity job) {
		switch (job.getJobHandlerType()) {
			case "address-process-event": {
				return ProcessStatusEnum.ADDRESSMSGONTRYINGWHENERRORED;
			}
			case "start-process-event":
			case "start-callactivity-event": {
				return ProcessStatusEnum.STARTMSGONTRYINGWHENERRORED;
			}
			case "async-continuation":
			case "async-trigger":
			case "multi-async-continuation": {
				return ProcessStatusEnum.STARTMSGONTRYINGWHENERRORED;
			}
		}
		return null;
	}

	private ProcessStatusEnum getRunningState(JobEntity job) {
		switch (job.getJobHandlerType()) {
			case "address-process-event": {
				return ProcessStatusEnum.ADDRESSMSGRUNING;
			}
			// As in the suspend and retry mappings, start-callactivity-event shares the
			// start-message status here.
			case "start-process-event":
			case "start-callactivity-event": {
				return ProcessStatusEnum.STARTMSGRUNING;
			}
			case "async-continuation":
			case "async-trigger":
			case "multi-async-continuation": {
				return ProcessStatusEnum.TRIGGERMSGRUNING;
			}
		}
		return null;
	}

	/**
	 * 过滤下当前触发的job
	 */
	private void filterCurJob(List<JobEntity> jobs) {
		// Removes entries in place through the iterator, so the list from the job manager must be
		// modifiable; every job whose id equals curJobId is dropped.
		Iterator<JobEntity> iter = jobs.iterator();
		while(iter.hasNext()){
			JobEntity entity = iter.next();
			if(entity.getId().equals(curJobId)){
				iter.remove();
			}
		}
	}

}
