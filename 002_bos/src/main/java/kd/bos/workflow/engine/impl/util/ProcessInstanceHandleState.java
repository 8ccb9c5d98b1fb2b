package kd.bos.workflow.engine.impl.util;

/**
 * Whether a process instance can be handled now: it may be gone, moving on in a job, waiting for
 * a retry, or free.
 */
public enum ProcessInstanceHandleState {

    /**
     * ISRUNNING and ISRETRYING both mean the instance exists but must not be handled now.
     */
    NOTEXIST, ISRUNNING, ISRETRYING, CANHANDLE
}
