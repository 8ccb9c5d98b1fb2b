/*
 * Marks a workflow failure as a business error: the type becomes "business", the solution directs
 * users to the business administrator, retries are refused, and suspension keeps the inherited
 * default of true.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * <pre>
 * 业务异常：
 * 不重试，流程实例挂起，由业务管理员处理。
 * </pre>
 */
public class WFBizException extends WFEngineException {

	private static final long serialVersionUID = 3031460542939107839L;

	public WFBizException(Throwable throwable, ErrorCode errorCode, Object... args) {
		super(throwable, errorCode, args);
		this.type = "business";
		this.solution = ResManager.loadKDString("请联系业务管理员进行处理！", "WFBizException_1", "bos-wf-engine");
	}

	@Override
	public boolean needsRetry() {
		return false;
	}

}
