/*
 * Job manager that, when the async message model is configured, registers a WfJobHandler for
 * WorkFlowJOB messages with the schedule service's message watcher at construction time. New jobs
 * are not handed to an executor here. Instead, a ScheduleJobAddedNotification for one job or a
 * batch is attached as a close listener to the current command context, so it fires when that
 * context closes. Construction fails with a KDException if the schedule service cannot supply its
 * watcher.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.MessageWatcher;
import kd.bos.schedule.api.ObjectFactory;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.asyncexecutor.DefaultJobManager;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.jobexecutor.ScheduleJobAddedNotification;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.exception.WFErrorCode;

public class ScheduleBasedJobManager extends DefaultJobManager {

    public ScheduleBasedJobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
        // Runs after super(...), so the inherited processEngineConfiguration is already set when
        // it is passed to the handler.
        initSchedule();
    }

    private void initSchedule() {
        // With the async message model off, no handler is registered and the constructor simply
        // finishes.
        if(!WfConfigurationUtil.isAsyncMsgModel()){
            return;
        }
        try {
            ObjectFactory objectFactory = ExecutorService.getInstance().getObjectFactory();
            MessageWatcher mw = objectFactory.getMessageWatcher();
            mw.registHandler(MessageType.WorkFlowJOB, new WfJobHandler(processEngineConfiguration));
        } catch (Exception e) {
            logger.info(WfUtils.getExceptionStacktrace(e));
            throw new KDException(WFErrorCode.scheduleNotInService());
        }
    }

    @Override
    protected void hintAsyncExecutor(JobEntity job) {
        try(TraceSpan tracer =  Tracer.create("WF_JOB", WfTracerHelper.wrapTagValue("prepareMessageToSend", String.valueOf(job.getId())))) {
            //告诉MQ中间件，有新的任务来了（在命令上下文关闭时发送）
            logger.info("addCloseListener to sendMQ when flush DB.");
            ScheduleJobAddedNotification jobAddedNotification = new ScheduleJobAddedNotification(job);
            // Deferring the send to context close keeps the message from going out before the job
            // data is flushed, as the log line states.
            getCommandContext().addCloseListener(jobAddedNotification);
        }
    }

    /**
     *批量模式下的任务提交
     */
    @Override
    protected void hintAsyncExecutor(List<JobEntity> jobs) {
        try(TraceSpan tracer =  Tracer.create("WF_JOB", WfTracerHelper.wrapTagValue("prepareSendJobsToMQ"))) {
            //告诉MQ中间件，有新的任务来了（在命令上下文关闭时发送）
            logger.info("addCloseListener to sendMQ when flush DB...");
            // One notification carries the whole list, so a batch adds a single close listener
            // rather than one per job.
            ScheduleJobAddedNotification jobAddedNotification = new ScheduleJobAddedNotification(jobs);
            getCommandContext().addCloseListener(jobAddedNotification);
        }
    }
}
