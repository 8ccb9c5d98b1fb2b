/*
 * Creates, stores, runs and moves the engine's jobs. The factory methods build a job through
 * createJob, or createTimerJob for jobs with a due date. They turn the handler's payload plus the
 * current request context into a JSON configuration and copy process identifiers from an
 * execution, task or message context, but they do not store the job. scheduleAsyncJob and the move
 * and resend methods store jobs and register a close listener, so the async executor receives each
 * job only after the current command has closed. execute looks up the handler by the job's handler
 * type, runs it, and marks the row completed with its duration; both handler maps are built on
 * first use.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.servicehanler.EvtJobHandler;
import kd.bos.bec.engine.servicehanler.EventSendMsgJobHandler;
import kd.bos.bec.engine.servicehanler.EventStartProcessJobHandler;
import kd.bos.bec.engine.servicehanler.ExeCustomEvtOperationJobHandler;
import kd.bos.bec.engine.servicehanler.ExecuteExtEventJobHandler;
import kd.bos.bec.engine.servicehanler.ExecutePluginJobHandler;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.AddressProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncCompensationTaskJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncContinuationJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncExecuteBehaviorJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncExecutionConversionJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncTriggerJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.AutoCoordinateJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.CirculateJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.EventAddressProcessJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.ExpireOperationJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.IJobScheduleCallback;
import kd.bos.workflow.engine.impl.jobexecutor.JobFinishNotification;
import kd.bos.workflow.engine.impl.jobexecutor.JobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.MessageJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.MultiInstanceAsyncContinuationJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.StartProcessEventJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TaskRuleAnalysisJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TaskTransferJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.TimingModelJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.ToDoJobHandler;
import kd.bos.workflow.engine.impl.jobexecutor.WaitEventJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFException;

/**
 * Default job manager: jobs are rows of wf_job (timer jobs and dead letters in their own tables).
 * A job's configuration is a JSON map with the handler's keys plus the request context
 * ("_requestContext_") the handler restores. Scheduled jobs are handed to the async executor once
 * the creating command has closed.
 */
public class DefaultJobManager implements JobManager {

    protected static Log logger = LogFactory.getLog(DefaultJobManager.class);

    /**
     * The job type given to jobs ready to run, by createJob and moveTimerJobToExecutableJob;
     * createTimerJob uses JOBTYPE_TIMER instead.
     */
    public static final String JOBTYPE_MESSAGE = "message";
    public static final String JOBTYPE_TIMER = "timer";
    /** Handler type of the timer jobs created for a task's expiry operations. */
    public static final String EXPIRE_OPERATION_TYPE = "timer-expireOperation";
    /** Minutes after which a to-do push is checked. */
    public static final int CHECK_TODO_WAIT_MINUTES = 5;

    protected ProcessEngineConfigurationImpl processEngineConfiguration;
    /**
     * Handler registries keyed by each handler's getType. Both are null until the first call to
     * their getter builds them.
     */
    protected Map<String, JobHandler> jobHandlers;
    protected Map<String, EvtJobHandler> evtJobHandlers;

    public DefaultJobManager() {
    }

    public DefaultJobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    @Override
    public JobEntity createAsyncExecuteBehaviorJob(ExecutionEntity execution, boolean exclusive) {
        // An empty payload still gets the request context that toConfiguration adds. The exclusive
        // flag is stored as given.
        JobEntity job = createExecutionJob(execution, AsyncExecuteBehaviorJobHandler.TYPE, new HashMap<>());
        job.setExclusive(exclusive);
        return job;
    }

    @Override
    public JobEntity createTaskRuleAnalysisJobHandler(TaskEntity task) {
        Map<String, Object> payload = new HashMap<>();
        payload.put(TaskRuleAnalysisJobHandler.TASKID, task.getId());
        // The task id goes into the payload as well as onto the job through createTaskJob, whose
        // element id is the task definition key.
        return createTaskJob(task, TaskRuleAnalysisJobHandler.TYPE, payload);
    }

    @Override
    public JobEntity createTaskTransferHandler(TaskHandleLogEntity logEntity) {
        Map<String, Object> payload = new HashMap<>();
        // This job is built without an execution or task, so the process ids on the row stay
        // unset. Only the payload carries the task, the new assignee and the owner.
        payload.put("taskId", logEntity.getTaskId());
        payload.put("assigneeid", logEntity.getAssigneeid());
        payload.put("ownerId", logEntity.getOwnerId());
        return createJob(TaskTransferJobHandler.TYPE, payload);
    }

    /**
     * A withdrawn transfer gives the task back to its owner: the transfer rules are run again with
     * the owner as the assignee.
     */
    @Override
    public JobEntity createWithdrawTaskTransferHandler(Map<String, Long> param) {
        // Copies every entry of param, then overwrites assigneeid with the ownerId entry. Example:
        // {taskId=7, assigneeid=3, ownerId=5} gives assigneeid=5. When there is no ownerId key,
        // the assignee becomes null.
        Map<String, Object> payload = new HashMap<>(param);
        payload.put("assigneeid", param.get("ownerId"));
        return createJob(TaskTransferJobHandler.TYPE, payload);
    }

    @Override
    public JobEntity createCirculateJob(ExecutionEntity execution, Long taskId) {
        return createCirculateJob(execution, taskId, null, null);
    }

    @Override
    public JobEntity createCirculateJob(ExecutionEntity execution, Long taskId, List<Long> userIds,
        ILocaleString suggestion) {
        Map<String, Object> payload = new HashMap<>();
        payload.put(CirculateJobHandler.TASKID, taskId);
        // A null user list or suggestion leaves its key out of the payload. When present, each is
        // copied into a plain ArrayList or HashMap before serialising.
        if (userIds != null) {
            payload.put(CirculateJobHandler.USERIDS, new ArrayList<>(userIds));
        }
        if (suggestion != null) {
            payload.put(CirculateJobHandler.CIRCULATIONMSG, new HashMap<>(suggestion));
        }
        return createExecutionJob(execution, CirculateJobHandler.TYPE, payload);
    }

    @Override
    public JobEntity createAutoCoordinateJob(ExecutionEntity execution, Long taskId, List<Long> autoCoordinatorIds) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("taskId", taskId);
        // A null coordinator list becomes an empty list, so the key is present in every payload.
        payload.put(AutoCoordinateJobHandler.AUTOCOORDINATORIDS,
            autoCoordinatorIds == null ? new ArrayList<>() : new ArrayList<>(autoCoordinatorIds));
        return createExecutionJob(execution, AutoCoordinateJobHandler.TYPE, payload);
    }

    @Override
    public JobEntity createAddressMessageJob(String businessKey, String operation, String entityNumber,
        Map<String, Object> variables) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("businessKey", businessKey);
        payload.put("operation", operation);
        payload.put("entityNumber", entityNumber);
        payload.put("variables", variables);
        JobEntity job = createJob(AddressProcessJobHandler.TYPE, payload);
        // Business key, operation and entity number are also set on the row itself, so they can be
        // read without parsing the configuration.
        job.setBusinessKey(businessKey);
        job.setOperation(operation);
        job.setEntityNumber(entityNumber);
        return job;
    }

    @Override
    public JobEntity createToDoJob(MessageContext ctx, ToDoInfo info, String type) {
        JobEntity job = createJob(ToDoJobHandler.TYPE, toDoPayload(ctx, info, type));
        // fillFromMessageContext returns at once for a null context, and the job then keeps no
        // process ids.
        fillFromMessageContext(job, ctx);
        return job;
    }

    @Override
    public JobEntity createMessageJob(MessageContext ctx, MessageInfo messageInfo) {
        Map<String, Object> payload = new HashMap<>();
        // The context and the model are each serialised to a JSON string first. They then sit as
        // string values inside the configuration JSON.
        payload.put(MessageJobHandler.CONTEXT, SerializationUtils.toJsonString(ctx));
        payload.put(MessageJobHandler.MODEL, SerializationUtils.toJsonString(messageInfo));
        JobEntity job = createJob(MessageJobHandler.TYPE, payload);
        fillFromMessageContext(job, ctx);
        return job;
    }

    /** A to-do job due a few minutes later, which checks (and resends) the pushed to-do. */
    @Override
    public TimerJobEntity createTimeJobForCheckToDoJob(MessageContext ctx, ToDoInfo info, String type) {
        // 5 minutes × 60 000 ms gives a due time 300 000 ms after the engine clock's current time.
        // The long literal keeps the sum in long arithmetic.
        Date dueDate = new Date(now().getTime() + CHECK_TODO_WAIT_MINUTES * 60_000L);
        TimerJobEntity timerJob = createTimerJob(ToDoJobHandler.TYPE, toDoPayload(ctx, info, type), dueDate);
        // Unlike fillFromMessageContext, this copies only the instance id, business key and entity
        // number; the execution and definition ids stay unset.
        if (ctx != null) {
            timerJob.setProcessInstanceId(ctx.getProcessInstanceId());
            timerJob.setBusinessKey(ctx.getBusinessKey());
            timerJob.setEntityNumber(ctx.getEntityNumber());
        }
        return timerJob;
    }

    @Override
    public TimerJobEntity createExpireModelTimerJob(TaskEntity task, ExpireOperation operation, Date dueDate) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("taskId", task.getId());
        payload.put("operationNumber", operation.getOperationNumber());
        payload.put("config", operation.getConfig());
        // The handler type is EXPIRE_OPERATION_TYPE. moveTimerJobToExecutableJob later carries it
        // over, and execute looks up the handler by this exact string.
        TimerJobEntity timerJob = createTimerJob(EXPIRE_OPERATION_TYPE, payload, dueDate);
        timerJob.setExecutionId(task.getExecutionId());
        timerJob.setProcessInstanceId(task.getProcessInstanceId());
        timerJob.setProcessDefinitionId(task.getProcessDefinitionId());
        timerJob.setBusinessKey(task.getBusinessKey());
        timerJob.setEntityNumber(task.getEntityNumber());
        timerJob.setElementId(task.getTaskDefinitionKey());
        return timerJob;
    }

    @Override
    public void scheduleAsyncJob(JobEntity job) {
        scheduleAsyncJob(job, null);
    }

    /**
     * Stores the job and hands it to the executor; with a callback that no longer validates the
     * job, it is stored but not handed over (the acquire task finds it later).
     */
    @Override
    public void scheduleAsyncJob(JobEntity job, IJobScheduleCallback callback) {
        // The job is inserted before the callback is asked. A refused job therefore still exists
        // as a row, only without the hand-over.
        processEngineConfiguration.getJobEntityManager().insert(job);
        if (callback != null && !callback.isValidate()) {
            logger.info(String.format("job[%s] stored, not sent: schedule callback refused it", job.getId()));
            return;
        }
        hintAsyncExecutor(job);
    }

    @Override
    public void execute(ExecuteJob job) {
        // Event jobs take their own path through the event handler registry and the event job
        // manager. Any other job that is not a JobEntity is refused with a WFException.
        if (job instanceof EvtJobEntity) {
            executeEvtJob((EvtJobEntity)job);
            return;
        }
        if (!(job instanceof JobEntity)) {
            throw new WFException(String.format("job[%s] is not an executable workflow job", job.getId()));
        }
        JobEntity jobEntity = (JobEntity)job;
        CommandContext commandContext = getCommandContext();
        // If the job's handler type is unknown, this throws before anything is run or changed.
        JobHandler jobHandler = getJobHandlers().get(jobEntity.getJobHandlerType());
        if (jobHandler == null) {
            throw new WFException(String.format("no job handler of type [%s] for job[%s]",
                jobEntity.getJobHandlerType(), jobEntity.getId()));
        }
        ExecutionEntity execution = null;
        // The execution is loaded only when the job names one; otherwise the handler gets null.
        if (WfUtils.isNotEmpty(jobEntity.getExecutionId())) {
            execution = commandContext.getExecutionEntityManager().findById(jobEntity.getExecutionId());
        }
        // If the handler throws, none of the completion fields below are set and no finish
        // listener is added, and the exception passes to the caller.
        jobHandler.execute(jobEntity, jobEntity.getJobHandlerConfiguration(), execution, commandContext);
        jobEntity.setEndTime(now());
        jobEntity.setSuccess(true);
        jobEntity.setState(JobStateEnum.COMPLETED.getNumber());
        if (jobEntity.getCreateDate() != null) {
            // The duration is in milliseconds from creation to end; a job that ends 3 500 ms after
            // its creation date stores 3 500. It is skipped when no creation date is stored.
            jobEntity.setDuration(jobEntity.getEndTime().getTime() - jobEntity.getCreateDate().getTime());
        }
        // The row stays as the job's record (completed); its source is told once the command closes.
        processEngineConfiguration.getJobEntityManager().update(jobEntity);
        // The finish notification runs through the command's close listeners, not here.
        commandContext.addCloseListener(new JobFinishNotification(jobEntity));
    }

    /** An event job runs the subscribed service through the event handler of its type. */
    protected void executeEvtJob(EvtJobEntity job) {
        CommandContext commandContext = getCommandContext();
        EvtJobHandler jobHandler = getEvtJobHandlers().get(job.getJobHandlerType());
        if (jobHandler == null) {
            throw new WFException(String.format("no event job handler of type [%s] for job[%s]",
                job.getJobHandlerType(), job.getId()));
        }
        // Event handlers receive no execution: the third argument is always null.
        jobHandler.execute(job, job.getJobHandlerConfiguration(), null, commandContext);
        job.setEndTime(now());
        job.setSuccess(true);
        job.setState(JobStateEnum.COMPLETED.getNumber());
        if (job.getCreateDate() != null) {
            job.setDuration(job.getEndTime().getTime() - job.getCreateDate().getTime());
        }
        processEngineConfiguration.getEvtJobEntityManager().update(job);
        commandContext.addCloseListener(new JobFinishNotification(job));
    }

    /** The handlers of the event centre's job types (the subscribed services), by type. */
    public synchronized Map<String, EvtJobHandler> getEvtJobHandlers() {
        // The map is built once, on the first call. Because the getter is synchronized, two
        // threads cannot build it at the same time, and a handler sharing another's type replaces
        // the earlier one.
        if (evtJobHandlers == null) {
            Map<String, EvtJobHandler> handlers = new HashMap<>();
            EvtJobHandler[] all = {new ExecuteExtEventJobHandler(), new EventSendMsgJobHandler(),
                new EventStartProcessJobHandler(), new ExeCustomEvtOperationJobHandler(), new ExecutePluginJobHandler()};
            for (EvtJobHandler handler : all) {
                handlers.put(handler.getType(), handler);
            }
            evtJobHandlers = handlers;
        }
        return evtJobHandlers;
    }

    @Override
    public JobEntity moveTimerJobToExecutableJob(TimerJobEntity timerJob) {
        if (timerJob == null) {
            throw new WFException("Empty timer job can not be scheduled");
        }
        // The new row copies the timer's handler, configuration, ids, due date, repeat and
        // retries, and points back through srcJobId. It becomes a message job in state CREATED
        // with a fresh creation date.
        JobEntity job = processEngineConfiguration.getJobEntityManager().create();
        job.setJobType(JOBTYPE_MESSAGE);
        job.setJobHandlerType(timerJob.getJobHandlerType());
        job.setJobHandlerConfiguration(timerJob.getJobHandlerConfiguration());
        job.setExecutionId(timerJob.getExecutionId());
        job.setProcessInstanceId(timerJob.getProcessInstanceId());
        job.setProcessDefinitionId(timerJob.getProcessDefinitionId());
        job.setBusinessKey(timerJob.getBusinessKey());
        job.setEntityNumber(timerJob.getEntityNumber());
        job.setElementId(timerJob.getElementId());
        job.setDuedate(timerJob.getDuedate());
        job.setRepeat(timerJob.getRepeat());
        job.setRetries(timerJob.getRetries());
        job.setSrcJobId(timerJob.getId());
        job.setSource(JobHandleStrategyFactory.getWFSource());
        job.setState(JobStateEnum.CREATED.getNumber());
        job.setCreateDate(now());
        // The executable job is inserted before the timer is deleted, and only then is the
        // hand-over registered, so the executor is told about a row already written in this
        // command.
        processEngineConfiguration.getJobEntityManager().insert(job);
        processEngineConfiguration.getTimerJobEntityManager().delete(timerJob);
        hintAsyncExecutor(job);
        return job;
    }

    @Override
    public DeadLetterJobEntity moveJobToDeadLetterJob(ExecuteJob job, Throwable exception) {
        DeadLetterJobEntity deadLetterJob = processEngineConfiguration.getDeadLetterJobEntityManager().create();
        // Every identifier is copied, and srcJobId points back to the failed job. Retries are set
        // to 0 whatever the job had left.
        deadLetterJob.setJobType(job.getJobType());
        deadLetterJob.setJobHandlerType(job.getJobHandlerType());
        deadLetterJob.setJobHandlerConfiguration(job.getJobHandlerConfiguration());
        deadLetterJob.setExecutionId(job.getExecutionId());
        deadLetterJob.setProcessInstanceId(job.getProcessInstanceId());
        deadLetterJob.setProcessDefinitionId(job.getProcessDefinitionId());
        deadLetterJob.setBusinessKey(job.getBusinessKey());
        deadLetterJob.setEntityNumber(job.getEntityNumber());
        deadLetterJob.setElementId(job.getElementId());
        deadLetterJob.setSrcJobId(job.getId());
        deadLetterJob.setRetries(0);
        // The message and stack trace are stored only when an exception is given. A null exception
        // leaves both empty.
        if (exception != null) {
            deadLetterJob.setExceptionMessage(exception.getMessage());
            deadLetterJob.setExceptionStackMessage(WfUtils.getExceptionStacktrace(exception));
        }
        deadLetterJob.setCreateDate(now());
        processEngineConfiguration.getDeadLetterJobEntityManager().insert(deadLetterJob);
        // Only a JobEntity row is deleted; a job of any other type is copied but not deleted here.
        if (job instanceof JobEntity) {
            processEngineConfiguration.getJobEntityManager().delete((JobEntity)job);
        }
        logger.info(String.format("job[%s] moved to dead letter job[%s]", job.getId(), deadLetterJob.getId()));
        return deadLetterJob;
    }

    @Override
    public void reSendExecutableJob(JobEntity job) {
        // Clearing the lock owner and lock expiry frees the row so it can be taken again, and the
        // state returns to CREATED. The same row is reused, unlike reSendExecutableJobByJob.
        job.setLockOwnerId(null);
        job.setLockExpirationTime(null);
        job.setState(JobStateEnum.CREATED.getNumber());
        processEngineConfiguration.getJobEntityManager().update(job);
        hintAsyncExecutor(job);
    }

    /** A copy of the job, pointing back to it, is stored and sent; the old one is removed. */
    @Override
    public JobEntity reSendExecutableJobByJob(JobEntity job) {
        JobEntity newJob = processEngineConfiguration.getJobEntityManager().create();
        newJob.setJobType(job.getJobType());
        newJob.setJobHandlerType(job.getJobHandlerType());
        newJob.setJobHandlerConfiguration(job.getJobHandlerConfiguration());
        newJob.setExecutionId(job.getExecutionId());
        newJob.setProcessInstanceId(job.getProcessInstanceId());
        newJob.setProcessDefinitionId(job.getProcessDefinitionId());
        newJob.setBusinessKey(job.getBusinessKey());
        newJob.setEntityNumber(job.getEntityNumber());
        newJob.setOperation(job.getOperation());
        newJob.setElementId(job.getElementId());
        newJob.setRetries(job.getRetries());
        newJob.setSrcJobId(job.getId());
        // rootJobId keeps the first job of a resend chain. Resending job 1 gives root 1, and
        // resending that copy keeps root 1 instead of the copy's own id.
        newJob.setRootJobId(job.getRootJobId() != null ? job.getRootJobId() : job.getId());
        newJob.setRootTraceNo(job.getRootTraceNo());
        newJob.setSource(job.getSource());
        newJob.setState(JobStateEnum.CREATED.getNumber());
        newJob.setCreateDate(now());
        processEngineConfiguration.getJobEntityManager().insert(newJob);
        // The old row is deleted in the same command that inserts the copy, and only the copy is
        // handed to the executor.
        processEngineConfiguration.getJobEntityManager().delete(job);
        hintAsyncExecutor(newJob);
        return newJob;
    }

    /** Hands a stored job to the async executor once the current command has closed. */
    protected void hintAsyncExecutor(JobEntity job) {
        final AsyncExecutor asyncExecutor = processEngineConfiguration.getAsyncExecutor();
        // Without an active executor the job is only stored and is not handed over here.
        if (asyncExecutor == null || !asyncExecutor.isActive()) {
            return;
        }
        // A current command context is needed, because the hand-over waits for that context to
        // close.
        getCommandContext().addCloseListener(new AsyncJobAddedNotification(job, asyncExecutor));
    }

    protected void hintAsyncExecutor(List<JobEntity> jobs) {
        for (JobEntity job : jobs) {
            hintAsyncExecutor(job);
        }
    }

    /** The handlers of the engine's job types, by type. */
    public synchronized Map<String, JobHandler> getJobHandlers() {
        // The map is built once, on the first call. Handlers are keyed by their own getType, so
        // two handlers with the same type would leave only the later one.
        if (jobHandlers == null) {
            Map<String, JobHandler> handlers = new HashMap<>();
            JobHandler[] all = {new AddressProcessJobHandler(), new AsyncCompensationTaskJobHandler(),
                new AsyncContinuationJobHandler(), new AsyncExecuteBehaviorJobHandler(),
                new AsyncExecutionConversionJobHandler(), new AsyncTriggerJobHandler(), new AutoCoordinateJobHandler(),
                new CirculateJobHandler(), new EventAddressProcessJobHandler(), new MessageJobHandler(),
                new MultiInstanceAsyncContinuationJobHandler(), new StartProcessEventJobHandler(),
                new TaskRuleAnalysisJobHandler(), new TaskTransferJobHandler(), new TimingModelJobHandler(),
                new ToDoJobHandler(), new WaitEventJobHandler(), new ExpireOperationJobHandler()};
            for (JobHandler handler : all) {
                handlers.put(handler.getType(), handler);
            }
            jobHandlers = handlers;
        }
        return jobHandlers;
    }

    public void addJobHandler(JobHandler jobHandler) {
        // Registers a handler or replaces one of the same type. Called before any lookup, it first
        // forces the default map to be built, so defaults never overwrite an added handler.
        getJobHandlers().put(jobHandler.getType(), jobHandler);
    }

    protected CommandContext getCommandContext() {
        // Returns the command context bound to the current thread, as Context holds it.
        return Context.getCommandContext();
    }

    protected Date now() {
        // Times come from the engine's configured clock, not from the system clock, so creation
        // dates, due dates and durations all follow that clock.
        return processEngineConfiguration.getClock().getCurrentTime();
    }

    protected JobEntity createJob(String handlerType, Map<String, Object> payload) {
        JobEntity job = processEngineConfiguration.getJobEntityManager().create();
        job.setJobType(JOBTYPE_MESSAGE);
        job.setJobHandlerType(handlerType);
        job.setJobHandlerConfiguration(toConfiguration(payload));
        // Retries start at the engine's configured number of async retries; timer jobs get the
        // same value in createTimerJob.
        job.setRetries(processEngineConfiguration.getAsyncExecutorNumberOfRetries());
        job.setState(JobStateEnum.CREATED.getNumber());
        job.setSource(JobHandleStrategyFactory.getWFSource());
        job.setCreateDate(now());
        return job;
    }

    protected JobEntity createExecutionJob(ExecutionEntity execution, String handlerType, Map<String, Object> payload) {
        JobEntity job = createJob(handlerType, payload);
        job.setExecutionId(execution.getId());
        job.setProcessInstanceId(execution.getProcessInstanceId());
        job.setProcessDefinitionId(execution.getProcessDefinitionId());
        job.setBusinessKey(execution.getBusinessKey());
        job.setEntityNumber(execution.getEntityNumber());
        job.setElementId(execution.getCurrentActivityId());
        return job;
    }

    protected JobEntity createTaskJob(TaskEntity task, String handlerType, Map<String, Object> payload) {
        JobEntity job = createJob(handlerType, payload);
        job.setExecutionId(task.getExecutionId());
        job.setProcessInstanceId(task.getProcessInstanceId());
        job.setProcessDefinitionId(task.getProcessDefinitionId());
        job.setBusinessKey(task.getBusinessKey());
        job.setEntityNumber(task.getEntityNumber());
        job.setElementId(task.getTaskDefinitionKey());
        return job;
    }

    protected TimerJobEntity createTimerJob(String handlerType, Map<String, Object> payload, Date dueDate) {
        TimerJobEntity timerJob = processEngineConfiguration.getTimerJobEntityManager().create();
        timerJob.setJobType(JOBTYPE_TIMER);
        timerJob.setJobHandlerType(handlerType);
        timerJob.setJobHandlerConfiguration(toConfiguration(payload));
        timerJob.setDuedate(dueDate);
        timerJob.setRetries(processEngineConfiguration.getAsyncExecutorNumberOfRetries());
        timerJob.setCreateDate(now());
        return timerJob;
    }

    protected Map<String, Object> toDoPayload(MessageContext ctx, ToDoInfo info, String type) {
        Map<String, Object> payload = new HashMap<>();
        payload.put(ToDoJobHandler.CONTEXT, SerializationUtils.toJsonString(ctx));
        payload.put(ToDoJobHandler.MODEL, SerializationUtils.toJsonString(info));
        payload.put(ToDoJobHandler.SERVICE_KEY, type);
        return payload;
    }

    protected void fillFromMessageContext(JobEntity job, MessageContext ctx) {
        if (ctx == null) {
            return;
        }
        job.setExecutionId(ctx.getExecutionId());
        job.setProcessInstanceId(ctx.getProcessInstanceId());
        job.setProcessDefinitionId(ctx.getProcessDefinitionId());
        job.setBusinessKey(ctx.getBusinessKey());
        job.setEntityNumber(ctx.getEntityNumber());
    }

    /** The payload plus the current request context, as JSON. */
    protected String toConfiguration(Map<String, Object> payload) {
        // The payload is copied, so the caller's map is not changed. The request context goes
        // under _requestContext_ only when one is bound to the thread, and it would overwrite a
        // payload entry of that name.
        Map<String, Object> config = new HashMap<>(payload);
        RequestContext requestContext = RequestContext.get();
        if (requestContext != null) {
            config.put("_requestContext_", WfUtils.dumpRequestContext(requestContext));
        }
        // A configuration whose payload holds no request context carries only the handler's keys.
        return SerializationUtils.toJsonString(config);
    }

    public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        return processEngineConfiguration;
    }

    public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    /** Close listener that hands the job to the executor after the command's data are written. */
    protected static class AsyncJobAddedNotification implements CommandContextCloseListener {

        protected final JobEntity job;
        protected final AsyncExecutor asyncExecutor;

        public AsyncJobAddedNotification(JobEntity job, AsyncExecutor asyncExecutor) {
            this.job = job;
            this.asyncExecutor = asyncExecutor;
        }

        @Override
        public void closing(CommandContext commandContext) {
            // nothing before the flush
        }

        @Override
        public void afterSessionsFlush(CommandContext commandContext) {
            // nothing before the close
        }

        @Override
        public void closed(CommandContext commandContext) {
            // This runs after the command has closed, so the job's row is already written. A false
            // result, meaning the executor is inactive or full, is ignored and the job stays
            // stored.
            asyncExecutor.executeAsyncJob(job);
        }

        @Override
        public void closeFailure(CommandContext commandContext) {
            // the job was not stored: nothing to run
        }
    }
}
