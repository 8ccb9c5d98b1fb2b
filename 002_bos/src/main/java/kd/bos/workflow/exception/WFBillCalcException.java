/*
 * Bill conversion error typed as a bill-calculation exception; since needsRetry is false,
 * ExceptionUtil moves a failed job holding it to the dead letter table at once.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * <pre>流程单据转换（计算目标单据）运行时的异常，不重试</pre>
 */
public class WFBillCalcException extends WFEngineException {

	private static final long serialVersionUID = 1L;

	public WFBillCalcException(Throwable throwable, ErrorCode errorCode, Object... args) {
		super(throwable, errorCode, args);
		this.type = EXCEPTION_TYPE_BILLCALC;
	}

	public WFBillCalcException(ErrorCode errorCode, Object[] args) {
		super(null, errorCode, args);
		this.type = EXCEPTION_TYPE_BILLCALC;
	}

	@Override
	public boolean needsRetry() {
		return false;
	}
}
