/*
 * Business operation failure that can carry the operation's result alongside the error code and
 * arguments.
 */
package kd.bos.workflow.exception;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;

/**
 * 业务操作异常：调用业务单据操作失败，携带操作结果。
 */
public class WFBizOperationException extends WFBizException {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so Java serialization skips it and a deserialized exception returns null here.
	 */
	private transient OperationResult operationResult;

	public WFBizOperationException(Throwable throwable, ErrorCode errorCode, Object... args) {
		super(throwable, errorCode, args);
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	public void setOperationResult(OperationResult operationResult) {
		this.operationResult = operationResult;
	}
}
