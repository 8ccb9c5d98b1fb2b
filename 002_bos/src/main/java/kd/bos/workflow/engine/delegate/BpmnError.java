package kd.bos.workflow.engine.delegate;

import kd.bos.workflow.exception.WFException;

/**
 * Business error thrown by a delegate or listener; it is caught by a matching error boundary event
 * or error event sub-process instead of failing the command.
 */
public class BpmnError extends WFException {

    private static final long serialVersionUID = 1L;

    protected String errorCode;

    public BpmnError(String errorCode) {
        super(errorCode);
        setErrorCode(errorCode);
    }

    public BpmnError(String errorCode, String message) {
        super(message);
        setErrorCode(errorCode);
    }

    protected void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return super.toString() + " (errorCode='" + errorCode + "')";
    }
}
