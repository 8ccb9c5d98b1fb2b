package kd.bos.workflow.engine.impl.jobexecutor;

/**
 * How a failed job is retried under an error-handling strategy: resent at once, or after the
 * strategy's interval.
 */
public enum RetryType {

    IMMEDIATELY("immediately"),
    INTERVAL("interval");

    /**
     * The code is the string form of the retry type, for example "interval" for INTERVAL.
     */
    private final String code;

    RetryType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
