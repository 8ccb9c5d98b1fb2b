package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.bpmn.helper.ErrorPropagation;

/**
 * Error end event: the error is thrown to the nearest error boundary event or error event
 * sub-process that catches its code.
 */
public class ErrorEndEventActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected String errorCode;

    public ErrorEndEventActivityBehavior(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public void execute(DelegateExecution execution) {
        // No sequence flow is taken here: where the execution goes next is left to the error
        // propagation, so leave is never called.
        ErrorPropagation.propagateError(errorCode, execution);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
