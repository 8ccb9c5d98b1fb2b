/*
 * Turns an incoming message map into a workflow job, for a job-handling strategy whose persistence
 * hooks do nothing except log. extraMessageToJob reads "jobHandlerConfiguration" from the map.
 * When that value is non-empty, it restores the request context from it and then builds the job
 * from the whole map through JobUtil; otherwise it returns null. findJob and findExpiredJobs
 * always return null, and the notify, update and delete hooks only write an info log, so callers
 * get no stored job state back from this strategy.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.runtime.ExecuteJob;

public class OtherSystemJobHandleStrategy implements JobHandleStrategy {
    private static Log logger = LogFactory.getLog(OtherSystemJobHandleStrategy.class);
    /**
     * Engine configuration, set through either setProcessEngineConfiguration or setPf; both write
     * this same field.
     */
    private ProcessEngineConfigurationImpl pf;
    private String source;


    @Override
    public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration){
        this.pf = processEngineConfiguration;
    }

    @Override
    public void setSource(String source){
        source = "MQ";
    }

    @Override
    public ExecuteJob extraMessageToJob(Map jsonObject){
        if(jsonObject != null){
            String configuration = (String)jsonObject.get("jobHandlerConfiguration");
            if(WfUtils.isNotEmpty(configuration)) {
                // The request context is restored before the job entity is built, so it is already
                // in place when extraToJobEntity runs.
                WfUtils.restoreRequestContext(configuration);
                return JobUtil.extraToJobEntity(jsonObject);
            }
        }
        // A null map, or a missing or empty configuration entry, yields null instead of a job.
        return null;
    }

    @Override
    public void notifyJobFinished(ExecuteJob jobEntity) {
        logger.info("enter notifyJobFinished");
    }

    @Override
    public ExecuteJob findJob(Long id, boolean cache) {
        // Returns null for any id and either cache flag, so callers must handle a job that is
        // never found.
        return null;
    }

    @Override
    public List<ExecuteJob> findExpiredJobs(String dbKey) {
        return null;
    }

    @Override
    public void updateJobState(ExecuteJob wfJob, boolean cache) {
        logger.info("enter updateJobState");
    }

    @Override
    public void updateJobErrorMsg(Long taskId, String error) {
        logger.info("enter updateJobErrorMsg");
    }

    @Override
    public void deleteJob(ExecuteJob wfJob) {
        logger.info("enter deleteJob");
    }

    public ProcessEngineConfigurationImpl getPf() {
        return pf;
    }

    public void setPf(ProcessEngineConfigurationImpl pf) {
        this.pf = pf;
    }

    public String getSource() {
        return source;
    }
}
