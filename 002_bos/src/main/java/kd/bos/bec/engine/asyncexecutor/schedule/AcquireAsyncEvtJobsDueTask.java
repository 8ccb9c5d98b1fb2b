/*
 * Scheduled task that finds due event jobs and hands them to the message queue. It does nothing
 * until the process engines are initialized. It then takes the command executor from the default
 * engine's async executor and runs AcquireEvtJobsCmd through it, which gathers expired jobs from
 * the event job databases and the workflow database. Any jobs found are sent straight on with
 * JobUtil.sendMqDirect.
 */
package kd.bos.bec.engine.asyncexecutor.schedule;

import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.cmd.job.AcquireEvtJobsCmd;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;

public class AcquireAsyncEvtJobsDueTask extends AbstractTask {


    private static Log log = LogFactory.getLog(AcquireAsyncEvtJobsDueTask.class);

    public void execute(RequestContext context, Map<String, Object> param) throws KDException {

        log.info("{} starting to acquire async jobs due");
        boolean initialized = ProcessEngines.isInitialized();
        // Returning here also skips the closing log line, because the finally block only covers
        // the work below.
        if (!initialized) {
            return;
        }
        try {
            AsyncExecutor asyncExecutor = getAsyncExecutor();
            CommandExecutor commandExecutor = asyncExecutor.getProcessEngineConfiguration().getCommandExecutor();
            List<EvtJobEntity> acquiredJobs = commandExecutor.execute(new AcquireEvtJobsCmd(asyncExecutor));
            // A null or empty result sends nothing to the queue.
            if (acquiredJobs != null && !acquiredJobs.isEmpty()) {
                JobUtil.sendMqDirect(acquiredJobs);
            }
        } finally {
            log.info("{} stopped async job due acquisition");
        }
    }

    /**
     * Looks up the async executor on the default process engine on each call instead of keeping
     * it, so every run sees the current engine configuration.
     */
    public AsyncExecutor getAsyncExecutor() {
        ProcessEngineConfiguration configuration = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();

        return configuration.getAsyncExecutor();
    }

}
