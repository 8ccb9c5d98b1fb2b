/*
 * Scheduled task that fetches due asynchronous jobs from the default process engine and sends them
 * to a message queue. It returns at once while the engines are not initialized. Otherwise
 * AcquireJobsCmd runs through the engine's command executor, and a second command routes each
 * acquired job: jobs of type "event" are collected and sent together with JobUtil.sendMqDirect,
 * and all others are sent one by one through JobUtil.sendJobToMQ. Exceptions are not caught, so
 * they reach the scheduler after the finally block logs the end.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cmd.job.AcquireJobsCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/***
 * 定时任务：获取到期的异步作业并发送到消息队列
 * 
 * 
 */
public class AcquireAsyncJobsDueTask extends AbstractTask {

    private static Log log = LogFactory.getLog(AcquireAsyncJobsDueTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> param) throws KDException {
        log.info("{} starting to acquire async jobs due");
        // The check sits before the try, so on this early return the end message is not logged.
        if (!ProcessEngines.isInitialized()){
            return;
        }
            try {
                AsyncExecutor asyncExecutor = getAsyncExecutor();

                CommandExecutor commandExecutor = asyncExecutor.getProcessEngineConfiguration().getCommandExecutor();
                List<JobEntity> acquiredJobs = commandExecutor.execute(new AcquireJobsCmd(asyncExecutor));
                if (acquiredJobs != null && acquiredJobs.size() > 0) {
                    // The sends run inside their own command, separate from the command that
                    // acquired the jobs.
                    asyncExecutor.getProcessEngineConfiguration().getCommandExecutor().execute(new Command<Void>() {
                        @Override
                        public Void execute(CommandContext commandContext) {
                            List<JobEntity> evtJobs = new ArrayList<>();
                            for (JobEntity job : acquiredJobs) {
                                if ("event".equals(job.getJobType())){
                                    evtJobs.add(job);
                                }
                                else{
                                    JobUtil.sendJobToMQ(job);
                                }
                            }
                            // Event jobs go out in one batch after the loop, and only when at
                            // least one was found.
                            if (!evtJobs.isEmpty()){
                                JobUtil.sendMqDirect(evtJobs);
                            }
                            return null;
                        }
                    });
                }

            } finally {
                log.info("{} stopped async job due acquisition");
            }
    }

    /**
     * Resolves the executor from the default engine on every call, so execute requires a default
     * engine to exist once initialization is reported.
     */
    public AsyncExecutor getAsyncExecutor() {
        ProcessEngineConfiguration configuration = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        return configuration.getAsyncExecutor();
    }

    
}
