/*
 * Carries cross-bill conversion failures; the constructor only forwards the error code and its
 * arguments to WFBillCalcException and adds no behaviour of its own.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * <pre>流程跨单据转换运行时的异常</pre>
 *
 */
public class WFBotpCalcExecption extends WFBillCalcException {
    private static final long serialVersionUID = -3573941779683595846L;

    public WFBotpCalcExecption(ErrorCode errorCode, Object[] args) {
        super(errorCode, args);
    }

}
