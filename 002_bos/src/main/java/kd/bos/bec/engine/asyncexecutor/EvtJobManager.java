/*
 * Moves event job records between their tables by copying the source into a fresh entity and then
 * deleting the source, all through the engine's entity managers. Each copy carries over the
 * handler, process, business and event fields, points back to its source job and keeps the first
 * job of the chain as its root. Moves that produce an executable job register a close listener, so
 * that job is queued only once the command context closes.
 */
package kd.bos.bec.engine.asyncexecutor;

import java.util.Date;

import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityManagerImpl;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.jobexecutor.EventDispatchJobsListener;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;

/**
 * 事件作业的流转：定时作业到期转为可执行作业、失败作业转入死信、死信恢复为可执行作业。
 * 新的可执行作业在命令上下文关闭后送入事件作业队列。
 */
public class EvtJobManager {
    private static final Log logger = LogFactory.getLog(EvtJobManager.class);
    /** 事件作业的作业类型 */
    public static final String JOBTYPE_EVENT = "event";
    private final ProcessEngineConfigurationImpl processEngineConfiguration;
    private final EvtDeadLetterJobEntityManager deadLetterJobEntityManager;

    public EvtJobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
        this.deadLetterJobEntityManager = new EvtDeadLetterJobEntityManagerImpl(processEngineConfiguration);
    }

    public EvtJobEntity moveEvtTimerJobToExecutableJob(EvtTimerJobEntity timerJob, StringBuilder sb) {
        // A timer job keeps its remaining retries when it becomes executable.
        EvtJobEntity job = copy(timerJob, timerJob.getRetries());
        processEngineConfiguration.getEvtJobEntityManager().insert(job);
        processEngineConfiguration.getEvtTimerJobEntityManager().delete(timerJob.getId());
        // Appends a trace entry in the form old->new followed by a comma, for example "12->34,",
        // to the caller's log text.
        sb.append(timerJob.getId()).append("->").append(job.getId()).append(',');
        hint(job);
        return job;
    }

    public EvtDeadLetterJobEntity moveEvtJobToDeadLetterJob(EvtJobEntity job, Throwable exception) {
        EvtDeadLetterJobEntity deadLetterJob = deadLetterJobEntityManager.create();
        // Dead letter jobs get zero retries; the exception text and stack are stored only when an
        // exception is given.
        fill(deadLetterJob, job, 0);
        if (exception != null) {
            deadLetterJob.setExceptionMessage(exception.getMessage());
            deadLetterJob.setExceptionStackMessage(WfUtils.getExceptionStacktrace(exception));
        }
        deadLetterJobEntityManager.insert(deadLetterJob);
        processEngineConfiguration.getEvtJobEntityManager().delete(job.getId());
        logger.info(String.format("event job[%s] moved to dead letter job[%s]", job.getId(), deadLetterJob.getId()));
        return deadLetterJob;
    }

    /**
     * The caller decides how many retries the revived job gets.
     */
    public EvtJobEntity moveDeadLetterJobToExecutableEvtJob(EvtDeadLetterJobEntity deadLetterJob, int retries) {
        EvtJobEntity job = copy(deadLetterJob, retries);
        processEngineConfiguration.getEvtJobEntityManager().insert(job);
        deadLetterJobEntityManager.delete(deadLetterJob.getId());
        hint(job);
        return job;
    }

    private EvtJobEntity copy(EvtJobEntity src, int retries) {
        EvtJobEntity job = processEngineConfiguration.getEvtJobEntityManager().create();
        fill(job, src, retries);
        // Each new executable job starts in the CREATED state, whatever state the source was in.
        job.setState(JobStateEnum.CREATED.getNumber());
        return job;
    }

    /**
     * Sets no duedate and no exception text, so a revived dead letter job does not carry the
     * stored error.
     */
    private static void fill(EvtJobEntity job, EvtJobEntity src, int retries) {
        job.setJobType(JOBTYPE_EVENT);
        job.setJobHandlerType(src.getJobHandlerType());
        job.setJobHandlerConfiguration(src.getJobHandlerConfiguration());
        job.setExecutionId(src.getExecutionId());
        job.setProcessInstanceId(src.getProcessInstanceId());
        job.setProcessDefinitionId(src.getProcessDefinitionId());
        job.setBusinessKey(src.getBusinessKey());
        job.setEntityNumber(src.getEntityNumber());
        job.setOperation(src.getOperation());
        job.setElementId(src.getElementId());
        job.setSrcJobId(src.getId());
        // The root is the source's root when that is set and non-zero, otherwise the source
        // itself; a timer job 12 with no root yields a job rooted at 12, and a later dead letter
        // copy of that job still has root 12.
        job.setRootJobId(src.getRootJobId() != null && src.getRootJobId() != 0L ? src.getRootJobId() : src.getId());
        job.setRootTraceNo(src.getRootTraceNo());
        job.setSource(src.getSource());
        job.setBizKey(src.getBizKey());
        job.setEventId(src.getEventId());
        job.setRootEventInstId(src.getRootEventInstId());
        job.setSrcTraceId(src.getSrcTraceId());
        job.setRetries(retries);
        // The create date is the time of the move, not the source's date.
        job.setCreateDate(new Date());
    }

    /** 命令上下文关闭（事务提交）后把作业送入事件作业队列 */
    private static void hint(EvtJobEntity job) {
        // This must run inside an active command context, because it registers on the current one.
        Context.getCommandContext().addCloseListener(new EventDispatchJobsListener(job));
    }
}
