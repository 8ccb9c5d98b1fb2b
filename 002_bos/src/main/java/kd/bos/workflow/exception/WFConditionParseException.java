/*
 * Signals a condition that could not be parsed: it tags the type conditionParse, points users to
 * dynamic adjustment in exception monitoring, refuses retries and keeps the inherited suspension
 * of the instance.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * <pre>
 * 条件解析错误:
 * 不重试，需在异常监控中动态调整条件设置
 * </pre>
 */
public class WFConditionParseException extends WFEngineException {
	private static final long serialVersionUID = 2022448672599964698L;

	public WFConditionParseException(Throwable throwable, ErrorCode errorCode,Object... args) {
		super(throwable, errorCode,args);
		this.type = EXCEPTION_TYPE_CONDITIONPARSE;
		this.solution = ResManager.loadKDString("条件设置错误，请在异常监控中进行动态调整！", "WFConditionParseException_1", "bos-wf-engine");
	}

	@Override
	public boolean needsRetry() {
		return false;
	}
}
