/*
 * Scheduled task that turns due event timer jobs into executable jobs. After checking that the
 * process engines are initialized, it runs AcquireEvtTimerJobsCmd through the default engine's
 * command executor to load the due timer jobs. If any come back, it takes a cluster-wide DLock and
 * converts them all inside one command, using the EvtJobManager from the default engine
 * configuration. The lock is taken once per run, so a run on one node waits while another node's
 * conversion holds it.
 */
package kd.bos.bec.engine.asyncexecutor.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.cmd.job.AcquireEvtTimerJobsCmd;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;

/**
 * @Description:  事件异步task
 */
public class AcquireEvtTimerJobsTask extends AbstractTask {


    private static Log log = LogFactory.getLog(AcquireEvtTimerJobsTask.class);

    public void execute(RequestContext context, Map<String, Object> param) throws KDException {

        log.info("{} starting to acquire async jobs due");


        boolean initialized = ProcessEngines.isInitialized();
        if (!initialized) {
            return;
        }
        try {
            AsyncExecutor asyncExecutor = getAsyncExecutor();

            CommandExecutor commandExecutor = asyncExecutor.getProcessEngineConfiguration().getCommandExecutor();

            List<EvtTimerJobEntity> acquiredEvtJobs = new ArrayList<>();

            // The command's result is copied into a list this method owns, and the emptiness check
            // below is made on that list.
            acquiredEvtJobs.addAll(commandExecutor.execute(new AcquireEvtTimerJobsCmd(asyncExecutor)));

            if (!acquiredEvtJobs.isEmpty()) {
                moveToJobAndSendToMq( commandExecutor, acquiredEvtJobs);
            }
        } finally {
            log.info("{} stopped async job due acquisition");
        }
    }

    private void moveToJobAndSendToMq(CommandExecutor commandExecutor,final List<EvtTimerJobEntity> acquiredJobs){
        //容器的所有实例同时将timjer转换为Job，控制并发
        try(DLock lock = DLock.create("wf/movetimerJobsToExecute","move timerJobs to executableJob").fastMode()){
            // Waits up to 60000 ms. If the lock is not obtained in that time, nothing from this
            // batch is converted in this run.
            boolean canLock = lock.tryLock(60000L);
            if(canLock){
                // All conversions run in one command execution, and the same StringBuilder is
                // passed to every moveEvtTimerJobToExecutableJob call.
                commandExecutor.execute(new Command<Void>() {
                    @Override
                    public Void execute(CommandContext commandContext) {
                        StringBuilder sb = new StringBuilder();
                        EvtJobManager jobManager = getEvtJobManager();
                        for (int i = 0; i < acquiredJobs.size(); i++) {
                            EvtTimerJobEntity job = acquiredJobs.get(i);
                            jobManager.moveEvtTimerJobToExecutableJob(job,sb);
                        }
                        return null;
                    }
                });
            }
        }
    }

    public AsyncExecutor getAsyncExecutor() {
        ProcessEngineConfiguration configuration = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();

        return configuration.getAsyncExecutor();
    }


    /**
     * Casts to ProcessEngineConfigurationImpl because the event job manager is only reachable on
     * that implementation type.
     */
    public EvtJobManager getEvtJobManager() {
        ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl)ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();

        return configuration.getEvtJobManager();
    }
}
