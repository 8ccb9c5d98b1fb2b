/*
 * Thrown when no matching subprocess can be started; it passes no cause, sets the
 * notFindSubprocess type and its own solution, refuses retries and keeps suspension inherited.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * <pre>
 * 启动子流程失败,没有找到符合的子流程。
 * 不重试。
 * </pre>
 */
public class WFNotFindSubProcessException extends WFEngineException {

	public WFNotFindSubProcessException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
		this.type = EXCEPTION_TYPE_NOTFINDSUBPROCESS;
		this.solution = ResManager.loadKDString("启动子流程失败，没有找到符合的子流程。", "WFNotFindSubProcessException_1", "bos-wf-engine");
	}

	@Override
	public boolean needsRetry() {
		return false;
	}

}
