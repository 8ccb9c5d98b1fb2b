/*
 * Handles event job records kept in a business database by passing every read and write to
 * EvtJobDAO along with a route key. setSource turns the job source into that key and stores it, so
 * it must be called before lookups and updates. findExpiredJobs instead derives the key from its
 * own argument.
 */
package kd.bos.bec.engine.consumer;

import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EvtJobDAO;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * 业务库（其他数据库路由）中的事件作业记录（t_evt_jobrecord）的处理策略，读写经 EvtJobDAO
 */
public class DistributeEvtJobHandleStrategy implements JobHandleStrategy {
    private final EvtJobDAO dao = new EvtJobDAO();
    private String dbKey;

    @Override
    public EvtJobEntity extraMessageToJob(Map jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        // Restores the request context saved in the message before loading, so the lookup runs
        // under that context.
        String configuration = (String) jsonObject.get("jobHandlerConfiguration");
        if (WfUtils.isNotEmpty(configuration)) {
            WfUtils.restoreRequestContext(configuration);
        }
        return findJob((Long) jsonObject.get("id"), false);
    }

    @Override
    public EvtJobEntity findJob(Long id, boolean cache) {
        // The cache flag is ignored; every lookup reads the routed database.
        return dao.findById(id, dbKey);
    }

    @Override
    public void notifyJobFinished(ExecuteJob job) {
        dao.updateState(dbKey, job);
    }

    @Override
    public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
        // 作业在业务库中，直接读写，不经引擎
    }

    @Override
    public void setSource(String source) {
        this.dbKey = JobHandleStrategyFactory.getDBRouteKey(source);
    }

    @Override
    public List<EvtJobEntity> findExpiredJobs(String source) {
        return dao.findExpiredJobs(JobHandleStrategyFactory.getDBRouteKey(source));
    }

    @Override
    public void updateJobState(ExecuteJob job, boolean cache) {
        dao.updateState(dbKey, job);
    }

    @Override
    public void updateJobErrorMsg(Long jobId, String error) {
        dao.updateErrorMsg(dbKey, jobId, error);
    }

    @Override
    public void deleteJob(ExecuteJob job) {
        // Deletion passes no route key and accepts only EvtJobEntity instances; any other job type
        // fails the cast.
        dao.deleteJob((EvtJobEntity) job);
    }
}
