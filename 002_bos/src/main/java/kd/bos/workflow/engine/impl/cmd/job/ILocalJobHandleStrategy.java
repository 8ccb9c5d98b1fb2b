package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Handling of jobs kept in the workflow's own database: besides the common handling, jobs can be
 * copied in from other routes and dead-letter jobs looked up.
 */
public interface ILocalJobHandleStrategy extends JobHandleStrategy {

    /**
     * Copies a job held under another route into the local job store.
     */
    void insertJobToLocal(ExecuteJob job);

    boolean isLocalJob(String dbRouteKey);

    boolean exsitDeadLetterJob(Long id);
}
