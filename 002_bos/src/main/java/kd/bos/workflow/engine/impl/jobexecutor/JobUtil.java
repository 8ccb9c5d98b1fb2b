/*
 * Sends workflow jobs for execution. Outside a synchronous run each job goes to the scheduler's
 * JobClient; in a synchronous run it goes straight into a WfJobHandler on the current thread. Both
 * paths build the same JobInfo, whose params carry the flat map from simplifyJob, and
 * extraToJobEntity turns such a map back into a JobEntityImpl. handleFailedJob records a failure.
 * Under testing it errors the job and dead-letters it at once; otherwise a failed-job command runs
 * in a new transaction, and a running job that ends as a dead letter can suspend its calling
 * process and notify admins. Small helpers check the current thread's job and publish jobs
 * directly to a queue.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.cmd.system.SendMessageToAdminsCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFSubProcessException;
import kd.bos.workflow.service.WfTraceType;

public class JobUtil {

	private static Log log = LogFactory.getLog(JobUtil.class);

	/**
	 * A null or empty list does nothing. Jobs are handled one by one in list order. Dispatch
	 * errors are logged and swallowed inside dispatchToMQ, but nothing here catches an exception
	 * that escapes executeJob, so such an exception stops the jobs after it.
	 */
	public static void sendJobToMQ(List<JobEntity> jobs) {
		if (jobs == null || jobs.isEmpty()) {
			return;
		}
		if (!WfUtils.isSyncRun()) {
			for (JobEntity e : jobs) {
				dispatchToMQ(e);
			}
		} else { // 同步入口
			for (JobEntity e : jobs) {
				executeJob(e);
			}
		}

	}

	/**
	 * Single-job form of the method above. It has no null guard: a null job fails on its first use
	 * in either branch.
	 */
	public static void sendJobToMQ(JobEntity job) {
		if (!WfUtils.isSyncRun()) {
			dispatchToMQ(job);
		} else { // 同步入口
			executeJob(job);
		}
	}

	/**
	 * The task id is the job's business key, and the run-by user is the current request's user id.
	 * The app id is "wf" when the workflow is deployed independently or the job has no entity
	 * number. Otherwise it is the service app found for the app that owns the entity's metadata.
	 */
	private static JobInfo getJobInfo(JobEntity job) {
		JobInfo message = new JobInfo();
		message.setJobType(JobType.WORKFLOW);
		message.setName(job.getJobHandlerType());
		// Long.parseLong throws NumberFormatException if the request's user id is not numeric
		// text.
		message.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		message.setTaskClassname("kd.bos.workflow.engine.Task");
		message.setTaskId(job.getBusinessKey());
		boolean independent = WfConfigurationUtil.isDeployIdependent();
		if (independent || !WfUtils.isNotEmpty(job.getEntityNumber())) {
			message.setAppId("wf");
			log.info(String.format("------------------------------appId sendJobToMq:[%s-%s]",job.getId(),message.getAppId()));
		} else {
			// 按单据所属应用查找执行服务的应用
			MainEntityType entity = EntityMetadataCache.getDataEntityType(job.getEntityNumber());
			 // When no metadata is found for the entity number, no app id is set on the message,
			 // and the log line shows an empty entity app.
			 if(entity!=null) {
			     String appId = ServiceLookup.getServiceAppId(entity.getAppId());
			     message.setAppId(appId);
			 }
			 log.info(String.format("------------------------------appId sendJobToMq:[%s-%s-%s]",job.getId(),message.getAppId(),entity==null?"":entity.getAppId()));
		}
		// The number and id both derive from the job id, e.g. id 1001 gives number
		// "WF_1001_SKDJ_S" and id "1001".
		message.setNumber(String.format("WF_%s_SKDJ_S", job.getId()));
		message.setId(String.valueOf(job.getId()));
		Map<String, Object> params = new HashMap<>();
		// The params hold the plain map rather than the entity, so the receiving side must rebuild
		// the job with extraToJobEntity-style key lookups.
		params.put("job", simplifyJob(job));
		message.setParams(params);
		return message;
	}

	/**
	 * A failure in JobClient.dispatch is only logged with its stack trace. The caller gets no
	 * exception or return value, so nothing here retries the job.
	 */
	private static void dispatchToMQ(JobEntity job) {
		long jobId = job.getId();
		JobInfo jobInfo = getJobInfo(job);
		log.info(String.format("------------------------------sendJobTOMQ:[%s-%s]",jobId,job.getJobHandlerType()));

		try {
			JobClient.dispatch(jobInfo);
			log.info("successfully to send job[" + jobId + "] to MQ!");
		} catch (Exception e) {
			log.error(String.format("error occurs when sending job[%s],error is [%s],stack is [%s]", jobId, e.getMessage(),
					WfUtils.getExceptionStacktrace(e)));
		}

	}

	/**
	 * The keys written here are the ones extraToJobEntity reads, including the exact spellings
	 * "dueDate" and "endtime". Renaming a key on one side silently drops that field on the other.
	 * The initial capacity of 50 holds the 25 entries without resizing.
	 */
	public static Object simplifyJob(JobEntity job) {
		Map<String, Object> ret = new HashMap<>(50);
		ret.put("id", job.getId());
		ret.put("businessKey", job.getBusinessKey());
		ret.put("operation", job.getOperation());
		ret.put("jobType", job.getJobType());
		ret.put("jobHandlerType", job.getJobHandlerType());
		ret.put("executionId", job.getExecutionId());
		ret.put("jobHandlerConfiguration", job.getJobHandlerConfiguration());
		ret.put("processInstanceId", job.getProcessInstanceId());
		ret.put("processDefinitionId", job.getProcessDefinitionId());
		ret.put("entityNumber", job.getEntityNumber());
		ret.put("lockOwnerId", job.getLockOwnerId());
		ret.put("retries", job.getRetries());
		ret.put("elementId", job.getElementId());
		ret.put("repeat", job.getRepeat());
		ret.put("dueDate", job.getDuedate());
		ret.put("srcJobId", job.getSrcJobId());
		ret.put("rootTraceNo", job.getRootTraceNo());
		ret.put("source", job.getSource());
		ret.put("executor", job.getExecutor());
		ret.put("success", job.isSuccess());
		ret.put("endtime", job.getEndTime());
		ret.put("duration", job.getDuration());
		ret.put("state", job.getState());
		ret.put("rootJobId", job.getRootJobId());
		ret.put("biztraceno", job.getBizTraceNo());
		return ret;
	}

	/**
	 * Each value is cast to an exact boxed type, so the map must carry Long for ids and duration,
	 * Integer for retries, Date for the dates and Boolean for success. A map that holds, say, an
	 * Integer id throws ClassCastException here. A missing key yields null for that field.
	 */
	public static JobEntity extraToJobEntity(Map jsonObject) {
		JobEntityImpl job = new JobEntityImpl();
		job.setId((Long) jsonObject.get("id"));
		job.setBusinessKey((String) jsonObject.get("businessKey"));
		job.setOperation((String) jsonObject.get("operation"));
		job.setJobType((String) jsonObject.get("jobType"));
		job.setJobHandlerType((String) jsonObject.get("jobHandlerType"));
		job.setExecutionId((Long) jsonObject.get("executionId"));
		job.setJobHandlerConfiguration((String) jsonObject.get("jobHandlerConfiguration"));
		job.setEntityNumber((String) jsonObject.get("entityNumber"));
		job.setProcessInstanceId((Long) jsonObject.get("processInstanceId"));
		job.setProcessDefinitionId((Long) jsonObject.get("processDefinitionId"));
		job.setRetries((Integer) jsonObject.get("retries"));
		job.setLockOwnerId((String) jsonObject.get("lockOwnerId"));
		job.setElementId((String) jsonObject.get("elementId"));
		job.setRepeat((String) jsonObject.get("repeat"));
		job.setDuedate((Date) jsonObject.get("dueDate"));
		job.setSrcJobId((Long) jsonObject.get("srcJobId"));
		job.setRootTraceNo((String) jsonObject.get("rootTraceNo"));
		job.setSource((String) jsonObject.get("source"));
		job.setState((String) jsonObject.get("state"));
		job.setDuration((Long) jsonObject.get("duration"));
		job.setEndTime((Date) jsonObject.get("endtime"));
		job.setSuccess((Boolean) jsonObject.get("success"));
		job.setExecutor((String) jsonObject.get("executor"));
		job.setRootJobId((Long) jsonObject.get("rootJobId"));
		return job;
	}

	/**
	 * The lock expires a set number of minutes after the engine clock's current time, e.g. clock
	 * 10:00 with a lock time of 5 minutes gives 10:05. The lock owner is the async executor's.
	 */
	public static void setJobLockProperty(ExecuteJob entity, ProcessEngineConfigurationImpl processEngineConfiguration,
			AsyncExecutor asyncExecutor) {
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		gregorianCalendar.setTime(processEngineConfiguration.getClock().getCurrentTime());
		gregorianCalendar.add(Calendar.MINUTE, processEngineConfiguration.getAsyncJobLockTimeInMinutes());
		entity.setLockExpirationTime(gregorianCalendar.getTime());
		entity.setLockOwnerId(asyncExecutor.getLockOwner());
	}

	/**
	 * Two paths. The testing path applies only to JobEntity jobs; other ExecuteJob types take the
	 * normal path even under testing.
	 */
	public static void handleFailedJob(final ProcessEngineConfigurationImpl processEngineConfiguration, final ExecuteJob job,
			final Throwable exception) {
		if (WfUtils.isTesting() && job instanceof JobEntity) {
			// 单测直接将job任务设置为最终状态，不再重试了
			((JobEntity) job).setExceptionMessage(WfUtils.getExceptionStacktrace(exception));
			((JobEntity) job).setState(JobStateEnum.ERRORED.getNumber());
			((JobEntity) job).setEndTime(WfUtils.now());
			// Duration is in milliseconds from creation to the end time just set, e.g. created at
			// 10:00:00.000 and ended at 10:00:02.500 gives 2500.
			job.setDuration(((JobEntity) job).getEndTime().getTime() - job.getCreateDate().getTime());
			((JobEntity) job).setSuccess(false);
			// The errored state is saved in its own command first, so it is stored before the
			// second command moves the job to the dead-letter table.
			processEngineConfiguration.getCommandExecutor().execute(new SaveEntityCmd(job));
			processEngineConfiguration.getCommandExecutor().execute(new Command<Void>() {
				public Void execute(CommandContext commandContext) {
					// we move the job to the deadletter job table
					DeadLetterJobEntity newJobEntity = processEngineConfiguration.getJobManager().moveJobToDeadLetterJob(job, exception);
					DeadLetterJobHandler.handleDeadLetterJob(newJobEntity, commandContext);
					return null;
				}
			});
			return;
		}
		// The normal path runs everything in one command. The failed-job command itself runs in a
		// separate transaction nested inside it.
		processEngineConfiguration.getCommandExecutor().execute(new Command<Void>() {
			public Void execute(CommandContext commandContext) {
				// 给异常包装成我们自己的异常类型
				WFEngineException engineException = ExceptionUtil.createContextException(exception, job);
				// transactionRequiresNew gives the failed-job command its own transaction, so its
				// retry or dead-letter result is kept apart from the surrounding one.
				CommandConfig commandConfig = processEngineConfiguration.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
				FailedJobCommandFactory failedJobCommandFactory = commandContext.getFailedJobCommandFactory();
				Command<Object> cmd = failedJobCommandFactory.getCommand(job, engineException);
				AbstractJobEntity newJobEntity = (AbstractJobEntity) processEngineConfiguration.getCommandExecutor().execute(commandConfig, cmd);
				// Process-error handling happens only when the factory's command returned a
				// dead-letter job and RuntimeUtil counts the handler type as a running job.
				if (newJobEntity instanceof DeadLetterJobEntity && RuntimeUtil.isRunningJob(job.getJobHandlerType())) {
					// 流程运行任务
					if (job instanceof JobEntity) {
						doProcessError(processEngineConfiguration, (JobEntity) job, exception, commandContext, engineException,
								newJobEntity);
					}
				}
				// A failure while publishing the failure event is logged at warn level and
				// dropped, so it does not replace the job's original error.
				if (commandContext.getEventDispatcher().isEnabled()) {
					try {
						commandContext.getEventDispatcher()
								.dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(ActivitiEventType.JOB_EXECUTION_FAILURE,
										job.getJobHandlerType(), job.getJobHandlerConfiguration(), job, engineException));
					} catch (Exception ignore) {
						log.warn("Exception occurred while dispatching job failure event, ignoring.", ignore);
					}
				}

				return null;
			}

			private void doProcessError(ProcessEngineConfigurationImpl processEngineConfiguration, JobEntity job, Throwable exception,
					CommandContext commandContext, WFEngineException engineException, AbstractJobEntity newJobEntity) {
				// A null engineException, or one that does not ask for suspension, only notifies
				// admins with the flag false. Otherwise the order is: handle the dead letter,
				// suspend the calling process, record the duration, then notify admins with the
				// flag true.
				if (engineException != null && engineException.needsSuspendProinstance()) {
					// 需要暂停流程时，同时暂停调用当前子流程的主流程
					DeadLetterJobHandler.handleDeadLetterJob(newJobEntity, commandContext);
					suspendParentProcess(job, exception, commandContext);
					DeadLetterJobHandler.recordDurationDetail(commandContext, (DeadLetterJobEntity) newJobEntity);
					new SendMessageToAdminsCmd(job, true, engineException).execute(commandContext);
				} else {
					new SendMessageToAdminsCmd(job, false, engineException).execute(commandContext);
				}
			}

			// The parent is suspended only when four conditions hold: the job's execution still
			// exists, it has a super execution, that super execution is active, and its current
			// element is a CallActivity. In any other case only a log line is written.
			private void suspendParentProcess(JobEntity job, Throwable exception, CommandContext commandContext) {
				ExecutionEntity superExecution = null;
				ExecutionEntityManager entityManager = commandContext.getExecutionEntityManager();
				ExecutionEntity execution = entityManager.findById(job.getExecutionId());
				if (execution != null && (superExecution = execution.getSuperExecution()) != null
						&& ManagementConstants.ACTIVE.getStateCode().equals(superExecution.getSuspensionState())
						&& superExecution.getCurrentFlowElement() instanceof CallActivity) {
					// The suspension reason is the multi-language form of a sub-process exception
					// that carries the original exception's message. Its type is passed to
					// SuspendProcessInstanceCmd along with the parent's process instance id.
					WFSubProcessException newException = new WFSubProcessException(null, WFErrorCode.subProcessException(),
							exception.getMessage());
					ILocaleString suspendReason = WfUtils.getMultiLangValue(newException.getMessage());
					new SuspendProcessInstanceCmd(superExecution.getProcessInstanceId(), suspendReason, newException.getType())
							.execute(commandContext);
				} else {
					log.info(String.format("execution is null or current element is not CallActivity! %s", job.getExecutionId()));
				}
			}
		});

	}

	/**
	 * Synchronous path. It builds the same JobInfo as the MQ path, wraps it as a MessageInfo and
	 * runs a WfJobHandler on the default engine's configuration, on the current thread with the
	 * current RequestContext.
	 */
	private static void executeJob(JobEntity job) {
		log.info(String.format("execute job [%s-%s].", job.getId(), job.getJobHandlerType()));
		ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
				.getProcessEngineConfiguration();
		WfJobHandler jobHandler = new WfJobHandler(configuration);
		JobInfo jobInfo = getJobInfo(job);
		RequestContext context = RequestContext.get();
		MessageInfo messageInfo = getMessageInfo(context, jobInfo);
		jobHandler.execute(context, messageInfo, messageInfo.fetchJobInfo());
	}


	// 模拟job消息称成 MessageInfo
	private static MessageInfo getMessageInfo(RequestContext context, JobInfo jobInfo) {
		// The task id is the JobInfo id, which is the job id as a string. The JobInfo is placed in
		// the body under "job", and executeJob reads it back through fetchJobInfo.
		MessageInfo messageInfo = new MessageInfo();
		messageInfo.setTitle("JOB");
		messageInfo.setTaskId(jobInfo.getId());
		messageInfo.setMessageType(MessageType.WorkFlowJOB);
		messageInfo.setTenantId(context.getTenantId());
		messageInfo.setAccountId(context.getAccountId());
		Map<String, Object> body = new HashMap<>();
		body.put("job", jobInfo);
		messageInfo.setBody(body);
		return messageInfo;
	}

	/**
	 * Returns true only when a trace exists, it has job info, and that job info has a current job
	 * id. Each of these is null-checked in turn.
	 */
	public static boolean isInJobThread() {
		return (WfTraceType.get() != null && WfTraceType.get().getJobInfo() != null
				&& WfTraceType.get().getJobInfo().getCurrentJobId() != null);
	}

	/**
	 * Compares with Long.equals, so a null jobId or a thread that is not running a job gives
	 * false.
	 */
	public static boolean isCurrentThreadJob(Long jobId) {
		if (isInJobThread()) {
			return WfTraceType.get().getJobInfo().getCurrentJobId().equals(jobId);
		}
		return false;
	}

	/**
	 * One publisher is used for all jobs, and each job object is published as is. Any exception,
	 * including one from a null list, stops the remaining publishes and is only logged. The
	 * publisher is closed in finally whenever it was created.
	 */
	public static void sendMqDirect(List<? extends ExecuteJob> jobs) {
		MessagePublisher publisher = null;
		try {
			publisher = MQFactory.get().createSimplePublisher("workflow", "kd.bos.bec.engine.job_queue");
			for (ExecuteJob e : jobs) {
				publisher.publish(e);
				log.info(String.format("sendMqDirect-%s", e.getId()));
			}
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}finally {
			if(publisher!=null) {
				publisher.close();
			}
		}
		
	}
}
