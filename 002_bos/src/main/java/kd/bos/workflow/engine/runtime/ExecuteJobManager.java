/*
 * Saves and deletes ExecuteJob instances through the process engine configuration given at
 * construction. Every save runs a SaveEntityCmd on the command executor. A delete is routed by
 * concrete type to the event job manager or the job entity manager.
 */
package kd.bos.workflow.engine.runtime;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public class ExecuteJobManager {

    protected static Log logger = LogFactory.getLog(ExecuteJobManager.class);

    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    public ExecuteJobManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    public void saveOrUpdate(ExecuteJob job) {
        processEngineConfiguration.getCommandExecutor().execute(new SaveEntityCmd(job));
    }

    public void delete(ExecuteJob job) {
        // The EvtJobEntity check runs first. Any other type, and null, is only logged and nothing
        // is deleted.
        if (job instanceof EvtJobEntity) {
            processEngineConfiguration.getEvtJobEntityManager().delete((EvtJobEntity) job);
        }else if (job instanceof JobEntity) {
            processEngineConfiguration.getJobEntityManager().delete((JobEntity) job);
        }else {
            logger.info(String.format("delete job[%s] error ! ", job == null ? null : String.format("%s-%s", job.getId(), job.getClass())));
        }

    }

}
