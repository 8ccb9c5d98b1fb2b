/*
 * Holds one retry rule for an error code: a retry type, an interval value and a retry count. It
 * can be filled through the four-argument constructor or through the setters, and it is
 * serializable so it can be stored or sent with the job data.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.io.Serializable;

public class ErrorHandlerStrategy implements Serializable {
    /**
     * The UID is fixed, so serialized instances stay readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1489623238085974546L;

    private String errorCode;
    private String retryType;
    /**
     * No range check is made on this value or on retries; the no-argument constructor leaves both
     * at 0 and both strings null.
     */
    private int intervalVal;
    private int retries;

    public ErrorHandlerStrategy() {
    }

    public ErrorHandlerStrategy(String errorCode, String retryType, int intervalVal, int retries) {
        this.errorCode = errorCode;
        this.retryType = retryType;
        this.intervalVal = intervalVal;
        this.retries = retries;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getRetryType() {
        return retryType;
    }

    public void setRetryType(String retryType) {
        this.retryType = retryType;
    }

    public int getIntervalVal() {
        return intervalVal;
    }

    public void setIntervalVal(int intervalVal) {
        this.intervalVal = intervalVal;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }
}
