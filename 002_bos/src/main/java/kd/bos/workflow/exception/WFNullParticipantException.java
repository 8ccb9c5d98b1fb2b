/*
 * Thrown when a node has no participants: tags the type nullParticipant, replaces the base
 * solution with a prompt to adjust participants in exception monitoring, refuses retries and keeps
 * suspension inherited.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * <pre>
 * 【参与人为空】：
 * 未设置节点的参与人时抛出，不重试，流程实例挂起，
 * 需在异常监控中进行动态调整。
 * </pre>
 */
public class WFNullParticipantException extends WFEngineException {

	private static final long serialVersionUID = 2453809138845862019L;

	public WFNullParticipantException(Throwable throwable, ErrorCode errorCode, Object... args) {
		super(throwable, errorCode, args);
		this.type = EXCEPTION_TYPE_NULLPARTICI;
		this.solution = ResManager.loadKDString("未设置节点的参与人，请在异常监控中进行动态调整！", "WFNullParticipantException_1", "bos-wf-engine");
	}

	@Override
	public boolean needsRetry() {
		return false;
	}

}
