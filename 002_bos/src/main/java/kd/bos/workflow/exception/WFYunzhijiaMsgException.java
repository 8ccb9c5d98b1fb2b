/*
 * Classifies its errors as conditionParse, using the same solution text as
 * WFConditionParseException under its own resource key; retries are refused and suspension stays
 * inherited.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * <pre>
 * 云之家消息错误:
 * 不重试，异常类型按条件设置错误处理
 * </pre>
 */
public class WFYunzhijiaMsgException extends WFEngineException {
	private static final long serialVersionUID = 2022448672599964256L;

	public WFYunzhijiaMsgException(Throwable throwable, ErrorCode errorCode,Object... args) {
		super(throwable, errorCode,args);
		this.type = EXCEPTION_TYPE_CONDITIONPARSE;
		this.solution = ResManager.loadKDString("条件设置错误，请在异常监控中进行动态调整！", "WFYunzhijiaMsgException_1", "bos-wf-engine");
	}

	@Override
	public boolean needsRetry() {
		return false;
	}
}
