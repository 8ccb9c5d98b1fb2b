/*
 * Scheduled task that fetches due timer jobs and moves them into executable jobs. After the
 * engines-initialized check, AcquireTimerJobsCmd returns the due timers. If there are any, the
 * distributed lock "wf/movetimerJobsToExecute" is requested, and while it is held a command asks
 * the engine's JobManager to move each timer job. If the lock is not obtained, nothing is moved in
 * this run. Any Exception is caught and its stack trace logged at info level, so the scheduler
 * does not see the failure.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.AcquireTimerJobsCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;

/***
 * 定时任务：获取到期的定时作业并移入可执行作业
 * 
 * 
 */
public class AcquireTimerJobsTask extends AbstractTask {

    private static Log log = LogFactory.getLog(AcquireTimerJobsTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> param) throws KDException {
        log.info("{} starting to acquire async jobs due");
        if (!ProcessEngines.isInitialized()){
            return;
        }
        try {
            AsyncExecutor asyncExecutor = getAsyncExecutor();

            CommandExecutor commandExecutor = asyncExecutor.getProcessEngineConfiguration().getCommandExecutor();
            List<TimerJobEntity> acquiredJobs = commandExecutor.execute(new AcquireTimerJobsCmd(asyncExecutor));

            if (acquiredJobs != null && !acquiredJobs.isEmpty()) {
                // The try-with-resources closes the lock whether or not tryLock succeeded.
                try (DLock lock = DLock.create("wf/movetimerJobsToExecute", "move timerJobs to executableJob").fastMode()) {
                    // tryLock returns false if the lock is not obtained within the given wait; the
                    // acquired jobs are then left as they are.
                    if (lock.tryLock(60000)) {
                        commandExecutor.execute(new Command<Void>() {
                            @Override
                            public Void execute(CommandContext commandContext) {
                                // The JobManager is looked up from the default engine inside the
                                // command, once per run.
                                JobManager jobManager = AcquireTimerJobsTask.this.getJobManager();

                                for (TimerJobEntity job : acquiredJobs) {
                                    jobManager.moveTimerJobToExecutableJob(job);
                                }
                                return null;
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            log.info(WfUtils.getExceptionStacktrace(e));
        }
        // Logged after success and after a caught exception, but not on the early return.
        log.info("{} stopped async job due acquisition");
    }

    public AsyncExecutor getAsyncExecutor() {
        ProcessEngineConfiguration configuration = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        return configuration.getAsyncExecutor();
    }

    /**
     * The cast requires the default engine's configuration to be a ProcessEngineConfigurationImpl;
     * otherwise the ClassCastException is caught and logged by execute.
     */
    public JobManager getJobManager() {
        ProcessEngineConfigurationImpl configuration =
            (ProcessEngineConfigurationImpl)ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();

        return configuration.getJobManager();
    }

}
