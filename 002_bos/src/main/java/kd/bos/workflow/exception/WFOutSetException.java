/*
 * Reports failures computing outgoing flows, tagging them outSet and refusing retries while
 * keeping the inherited suspension.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * <pre>
 * 出口线计算失败。
 * 不重试。
 * </pre>
 */
public class WFOutSetException extends WFEngineException {

	private static final long serialVersionUID = -2466264193725030912L;

	public WFOutSetException(Throwable throwable, ErrorCode errorCode, Object... args) {
		super(throwable, errorCode, args);
		this.type = EXCEPTION_TYPE_OUTSET;
		this.solution = ResManager.loadKDString("出口线计算异常，请结合出口线模式和抽口线分析","WFOutSetException_1", "bos-wf-engine");
	}

	/**
	 * Routes through the three-argument base constructor with a null cause and sets only the type,
	 * so the solution stays the base one chosen by error code.
	 */
	public WFOutSetException(ErrorCode errorCode, Object[] args) {
		super(null, errorCode, args);
		this.type = EXCEPTION_TYPE_OUTSET;
	}

	@Override
	public boolean needsRetry() {
		return false;
	}

}
