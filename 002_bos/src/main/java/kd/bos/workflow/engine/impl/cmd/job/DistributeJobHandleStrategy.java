package kd.bos.workflow.engine.impl.cmd.job;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Handling of workflow jobs kept in another database route (a business database): they are read
 * and written there directly through the job DAO, not through the engine's entity managers.
 */
public class DistributeJobHandleStrategy implements JobHandleStrategy {

    private final JobDAO dao = new JobDAO();
    /**
     * Set by setSource. Until then, finds, updates and error messages pass a null route key to the
     * DAO.
     */
    private String dbKey;

    @Override
    public JobEntity extraMessageToJob(Map jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        String configuration = (String) jsonObject.get("jobHandlerConfiguration");
        if (WfUtils.isNotEmpty(configuration)) {
            // The context is restored before findJob, so the job is loaded with the job's request
            // context in place.
            WfUtils.restoreRequestContext(configuration);
        }
        // The "id" entry must be a Long, or the cast throws. The cache flag means nothing in this
        // strategy.
        return findJob((Long) jsonObject.get("id"), false);
    }

    @Override
    public JobEntity findJob(Long id, boolean cache) {
        return dao.findById(id, dbKey);
    }

    @Override
    public void notifyJobFinished(ExecuteJob job) {
        dao.updateState(dbKey, job);
    }

    @Override
    public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
        // The jobs live in the business database and are read and written there directly.
    }

    @Override
    public void setSource(String source) {
        this.dbKey = JobHandleStrategyFactory.getDBRouteKey(source);
    }

    @Override
    public List<JobEntity> findExpiredJobs(String source) {
        // Uses the route of the source argument, not dbKey, so it works before setSource is
        // called.
        return dao.findExpiredJobs(JobHandleStrategyFactory.getDBRouteKey(source));
    }

    @Override
    public void updateJobState(ExecuteJob job, boolean cache) {
        // cache is ignored, and the state is always written straight to the route's database.
        dao.updateState(dbKey, job);
    }

    @Override
    public void updateJobErrorMsg(Long jobId, String error) {
        dao.updateErrorMsg(dbKey, jobId, error);
    }

    @Override
    public void deleteJob(ExecuteJob job) {
        // Unlike the other calls, no dbKey is passed. The job must be a JobEntity, or the cast
        // throws.
        dao.deleteJob((JobEntity) job);
    }
}
