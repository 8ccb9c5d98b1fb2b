package kd.bos.workflow.engine.impl.asyncexecutor;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Runs jobs outside the command that created them. It names itself (lock owner) on the jobs it
 * takes, so that two executors never run the same job.
 */
public interface AsyncExecutor {

    /** Hands a job over to be run; false when the executor cannot take it now. */
    boolean executeAsyncJob(ExecuteJob job);

    /**
     * Until started, executeAsyncJob refuses every job.
     */
    void start();

    /**
     * After shutdown, jobs are refused until start is called again.
     */
    void shutdown();

    boolean isActive();

    /**
     * The name this executor puts on the jobs it locks.
     */
    String getLockOwner();

    void setLockOwner(String lockOwner);

    ProcessEngineConfigurationImpl getProcessEngineConfiguration();

    void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration);
}
