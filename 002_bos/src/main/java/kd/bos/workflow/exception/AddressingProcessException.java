/*
 * Addressing error of a bill, built from an error code and its arguments only, never with a cause.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 寻址流程异常：单据寻找可用流程时参数有误或流程正在流转。
 */
public class AddressingProcessException extends WFException {

	private static final long serialVersionUID = 1L;

	public AddressingProcessException(ErrorCode errorCode, Object... args) {
		super(null, errorCode, args);
	}
}
