package kd.bos.workflow.engine.delegate;

import kd.bos.workflow.exception.WFException;

/**
 * Business error thrown by a delegate or listener; it is caught by a matching error boundary event
 * or error event sub-process instead of failing the command.
 */
public class BpmnError extends WFException {

    private static final long serialVersionUID = 1L;

    protected String errorNumber;

    public BpmnError(String errorCode) {
        // With only a code given, the code also serves as the exception message.
        super(errorCode);
        setErrorNumber(errorCode);
    }

    public BpmnError(String errorCode, String message) {
        // The message becomes the exception text, and the code is kept apart for matching.
        super(message);
        setErrorNumber(errorCode);
    }

    protected void setErrorNumber(String errorNumber) {
        this.errorNumber = errorNumber;
    }

    /** The error's code (number), matched against the codes a node or boundary event catches. */
    public String getErrorNumber() {
        return errorNumber;
    }

    @Override
    public String toString() {
        // Appends the code, so logs show it next to the message.
        return super.toString() + " (errorNumber='" + errorNumber + "')";
    }
}
