/*
 * Gathers expired jobs from each job data source for two job kinds: plain jobs (empty type) and
 * "event" jobs. For each kind, the route keys cached for that kind are searched first, then the
 * workflow route itself. All hits go into one shared list. Each search runs under a distributed
 * lock named after the route key, and a source whose lock is not obtained within 60 seconds is
 * skipped.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public class AcquireJobsCmd implements Command<List<JobEntity>> {
    protected static Log logger = LogFactory.getLog(AcquireJobsCmd.class);

    private final AsyncExecutor asyncExecutor;

    public AcquireJobsCmd(AsyncExecutor asyncExecutor) {
        this.asyncExecutor = asyncExecutor;

    }

    @Override
    public List<JobEntity> execute(CommandContext commandContext) {
        List<JobEntity> jobs = new ArrayList<>();

        // Route keys configured for plain jobs. A null or empty array simply leaves only the
        // workflow route for this kind.
        String[] dbKeys = WfCacheHelper.getJobSourceOfDBRouteKey();

        if (dbKeys != null && dbKeys.length > 0) {
            for(String dbKey : dbKeys){
                searchExpiredJobs(commandContext,dbKey,jobs,"");
            }
        }
        searchExpiredJobs(commandContext,DBRoute.workflow.getRouteKey(),jobs,"");

        String[] evtDBKeys = WfCacheHelper.getEventJobSourceOfDBRouteKey();

        if (evtDBKeys != null && evtDBKeys.length > 0) {
            for(String dbKey : evtDBKeys){
                searchExpiredJobs(commandContext,dbKey,jobs,"event");
            }
        }
        searchExpiredJobs(commandContext,DBRoute.workflow.getRouteKey(),jobs,"event");
        return jobs;

    }

    /**
     * Appends this source's expired jobs to the shared list. The lock name holds only the route
     * key, so plain and event searches on the same route use the same lock.
     */
    private void searchExpiredJobs(CommandContext commandContext, String dbKey, List<JobEntity> jobs, String jobType) {
        try (DLock lock = DLock.create(String.format("wf/acquireJob/%s", dbKey),
                ResManager.loadKDString("锁定[", "JobEntityManagerImpl_3", "bos-wf-engine", new Object[0]) + dbKey + "]").fastMode()) {
            // Waits up to 60000 ms. On failure the source is skipped without an error, so the
            // returned list just lacks its jobs.
            boolean lockNotNeededOrSuccess = lock.tryLock(60000L);
            if (!lockNotNeededOrSuccess) {
                return;
            }

            // The strategy is picked from the source derived from the route key and from the job
            // type, then configured before it queries that route.
            JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(JobHandleStrategyFactory.genenateSource(dbKey), jobType);
            strategy.setProcessEngineConfiguration(commandContext.getProcessEngineConfiguration());
            strategy.setSource(JobHandleStrategyFactory.genenateSource(dbKey));
            List<JobEntity> ret = (List<JobEntity>) strategy.findExpiredJobs(dbKey);
            if(ret != null && ret.size() != 0){
                jobs.addAll(ret);
                // The logged size is the whole accumulated list, not only what this source
                // returned.
                logger.info(String.format("acquire job from db[%s],size:[%s]", dbKey, jobs == null ? 0 : jobs.size()));
            }
            else {
                logger.info(String.format("no job from db[%s]", dbKey));
            }

        }

    }
}
