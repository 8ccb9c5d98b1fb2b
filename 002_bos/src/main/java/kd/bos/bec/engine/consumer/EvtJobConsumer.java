/*
 * Consumes queued event jobs. The message body only identifies the job, which is reloaded without
 * the cache through LocalEvtJobHandleStrategy so that the current database state is used. The job
 * then runs synchronously after its saved request context is restored.
 */
package kd.bos.bec.engine.consumer;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.ExecuteAsyncRunnable;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * 事件作业队列（kd.bos.bec.engine.job_queue）的消费者：重新读出作业并交给引擎执行
 */
public class EvtJobConsumer implements MessageConsumer {
    private static final Log logger = LogFactory.getLog(EvtJobConsumer.class);

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        EvtJobEntity received = (EvtJobEntity) body;
        try {
            ProcessEngineConfigurationImpl pf = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
            LocalEvtJobHandleStrategy strategy = new LocalEvtJobHandleStrategy();
            strategy.setProcessEngineConfiguration(pf);
            EvtJobEntity job = strategy.findJob(received.getId(), false);
            // A job deleted after it was queued is only logged and then acknowledged, without
            // running.
            if (job == null) {
                logger.info(String.format("event job[%s] no longer exists", received.getId()));
            } else {
                if (WfUtils.isNotEmpty(job.getJobHandlerConfiguration())) {
                    WfUtils.restoreRequestContext(job.getJobHandlerConfiguration());
                }
                new ExecuteAsyncRunnable(job, pf).run();
            }
            // The message is acknowledged only after the run returns without throwing.
            acker.ack(messageId);
        } catch (Exception e) {
            logger.error(String.format("event job[%s] failed: %s", received.getId(), WfUtils.getExceptionStacktrace(e)));
            // Any failure while loading or running is logged with its stack, and the message is
            // discarded instead of acknowledged.
            acker.discard(messageId);
        }
    }
}
