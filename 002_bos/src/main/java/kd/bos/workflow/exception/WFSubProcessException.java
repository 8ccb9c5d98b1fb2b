/*
 * Reports errors raised while a subprocess runs: type subProcess, a solution pointing to the
 * subprocess suspension reason, no retry, and the inherited suspension of the instance.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * <pre>
 * 子流程功能异常。
 * 子流程执行过程中出现的错误，不重试，挂起流程实例；
 * </pre>
 */
public class WFSubProcessException extends WFEngineException {

	private static final long serialVersionUID = 3711853236803649408L;

	public WFSubProcessException(Throwable throwable, ErrorCode errorCode, Object... args) {
		super(throwable, errorCode, args);
		this.type = EXCEPTION_TYPE_SUBPROCESS;
		this.solution = ResManager.loadKDString("子流程运行中出现异常，请查看子流程挂起原因及修复建议。","WFSubProcessException_1", "bos-wf-engine");
	}

	@Override
	public boolean needsRetry() {
		return false;
	}

}
