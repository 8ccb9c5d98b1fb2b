package kd.bos.workflow.engine.impl.jobexecutor;

/**
 * Asked when a scheduled job is about to be handed to the executor: a job that is no longer
 * valid then is not sent.
 */
public interface IJobScheduleCallback {

    /**
     * True while the job should still be sent. False drops it from sending.
     */
    boolean isValidate();
}
