/*
 * Command that gathers expired event jobs from several databases into one list. It reads the event
 * job database route keys from WfCacheHelper and searches each of them in order. It then always
 * searches the workflow database last, so the workflow results follow the event database results
 * in the returned list.
 */
package kd.bos.bec.engine.cmd.job;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.job.AcquireJobsCmd;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class AcquireEvtJobsCmd implements Command<List<EvtJobEntity>> {

    protected static Log logger = LogFactory.getLog(AcquireJobsCmd.class);

    private final AsyncExecutor asyncExecutor;

    public AcquireEvtJobsCmd(AsyncExecutor asyncExecutor) {
        this.asyncExecutor = asyncExecutor;
    }

    @Override
    public List<EvtJobEntity> execute(CommandContext commandContext) {

        List<EvtJobEntity> jobs = new ArrayList<EvtJobEntity>();

        // 逐个事件作业库查询过期作业，最后再查询工作流库
        String[] evtDBKeys = WfCacheHelper.getEventJobSourceOfDBRouteKey();
        // With no configured event job databases, only the workflow database is searched.
        if (evtDBKeys != null && evtDBKeys.length > 0) {

            for (String dbKey : evtDBKeys) {
                // 循环单个库进行数据搜索
                searchExpiredJobs(commandContext, dbKey, jobs,"event");
            }
        }
        searchExpiredJobs(commandContext, DBRoute.workflow.getRouteKey(), jobs,"event");

        return jobs;
    }


    private void searchExpiredJobs(CommandContext commandContext, String dbKey, List<EvtJobEntity> jobs,String jobType) {
        // The strategy is chosen by the source derived from the route key together with the job
        // type. It is given the engine configuration and that same source before it queries the
        // route key.
        JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(JobHandleStrategyFactory.genenateSource(dbKey),jobType);
        strategy.setProcessEngineConfiguration(commandContext.getProcessEngineConfiguration());
        strategy.setSource(JobHandleStrategyFactory.genenateSource(dbKey));

        List<EvtJobEntity> ret = (List<EvtJobEntity>) strategy.findExpiredJobs(dbKey);
        // A null or empty result adds nothing and leaves the shared list unchanged.
        if (ret == null || ret.isEmpty()) {
                return;
        }
        jobs.addAll(ret);
    }
}
