/*
 * Pre-computation failure, built from an error code and its arguments, with or without a cause.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 预计算异常：流程预计算运行失败。
 */
public class WFPreComputorException extends WFException {

	private static final long serialVersionUID = 1L;

	public WFPreComputorException(Throwable throwable, ErrorCode errorCode, Object... args) {
		super(throwable, errorCode, args);
	}

	public WFPreComputorException(ErrorCode errorCode, Object... args) {
		super(null, errorCode, args);
	}
}
