/*
 * Task-handling failure that keeps the engine type and base retry rule but never suspends the
 * instance; the cause-less constructor leaves solution unset.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * <pre>
 * 任务处理异常，不挂起流程实例。
 * </pre>
 */
public class WFTaskException extends WFEngineException {

	public WFTaskException(Throwable throwable, ErrorCode errorCode, Object... args) {
		super(throwable, errorCode, args);
	}

	public WFTaskException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
	}

	@Override
	public boolean needsSuspendProinstance() {
		return false;
	}

}
