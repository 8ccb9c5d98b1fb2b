/*
 * Error for a business object that cannot be found; needsRetry is false, so ExceptionUtil moves a
 * job failing with it straight to the dead letter table.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 对象找不到异常：单据、任务等业务对象已被删除或查询不到，不重试。
 */
public class WFObjectNotFoundException extends WFEngineException {

	private static final long serialVersionUID = 1L;

	public WFObjectNotFoundException(Throwable throwable, ErrorCode errorCode, Object... args) {
		super(throwable, errorCode, args);
	}

	public WFObjectNotFoundException(String message) {
		super(message);
	}

	@Override
	public boolean needsRetry() {
		return false;
	}
}
