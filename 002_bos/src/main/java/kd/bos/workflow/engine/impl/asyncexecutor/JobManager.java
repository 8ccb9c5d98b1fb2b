package kd.bos.workflow.engine.impl.asyncexecutor;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.ExpireOperation;
import kd.bos.workflow.engine.impl.jobexecutor.IJobScheduleCallback;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Creates the engine's jobs (each for the handler of its type, with its configuration), stores
 * and hands them to the executor, runs them, and moves timer jobs, failed jobs and dead letters
 * between their tables.
 */
public interface JobManager {

    JobEntity createAsyncExecuteBehaviorJob(ExecutionEntity execution, boolean exclusive);

    /**
     * The created job carries the task's ids and the task id in its configuration.
     */
    JobEntity createTaskRuleAnalysisJobHandler(TaskEntity task);

    JobEntity createTaskTransferHandler(TaskHandleLogEntity logEntity);

    /**
     * The param must hold "ownerId"; it becomes the new assignee.
     */
    JobEntity createWithdrawTaskTransferHandler(Map<String, Long> param);

    JobEntity createCirculateJob(ExecutionEntity execution, Long taskId);

    JobEntity createCirculateJob(ExecutionEntity execution, Long taskId, java.util.List<Long> userIds,
        ILocaleString suggestion);

    /** A job that sends the task to the given auto coordinators (自动协办). */
    JobEntity createAutoCoordinateJob(ExecutionEntity execution, Long taskId, java.util.List<Long> autoCoordinatorIds);

    JobEntity createAddressMessageJob(String businessKey, String operation, String entityNumber,
        Map<String, Object> variables);

    JobEntity createToDoJob(MessageContext ctx, ToDoInfo info, String type);

    JobEntity createMessageJob(MessageContext ctx, MessageInfo messageInfo);

    TimerJobEntity createTimeJobForCheckToDoJob(MessageContext ctx, ToDoInfo info, String type);

    TimerJobEntity createExpireModelTimerJob(TaskEntity task, ExpireOperation operation, Date dueDate);

    void scheduleAsyncJob(JobEntity job);

    /**
     * The job is always stored. It is handed over only when the callback is null or still
     * validates.
     */
    void scheduleAsyncJob(JobEntity job, IJobScheduleCallback callback);

    /** Runs a job in the current command: its handler does the work, then the job is marked completed. */
    void execute(ExecuteJob job);

    /**
     * Replaces the timer job by an executable job with the same configuration. Throws on null.
     */
    JobEntity moveTimerJobToExecutableJob(TimerJobEntity timerJob);

    /**
     * The dead letter keeps the job's configuration and the exception's message and stack trace.
     */
    DeadLetterJobEntity moveJobToDeadLetterJob(ExecuteJob job, Throwable exception);

    void reSendExecutableJob(JobEntity job);

    /**
     * Unlike reSendExecutableJob, this stores a new job and removes the old one.
     */
    JobEntity reSendExecutableJobByJob(JobEntity job);
}
