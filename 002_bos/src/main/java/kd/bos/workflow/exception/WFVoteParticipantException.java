/*
 * Thrown when countersign voting has fewer than two participants; it shares the nullParticipant
 * type with WFNullParticipantException, so getType cannot tell them apart, but carries its own
 * solution and refuses retries.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * <pre>
 * 【参与人个数不足】：
 * 会签投票模式下参与人少于两个时抛出。
 * 异常类型与 WFNullParticipantException 相同，只是使用区分
 * </pre>
 */
public class WFVoteParticipantException extends WFEngineException {

	private static final long serialVersionUID = 2453809138845863019L;

	public WFVoteParticipantException(Throwable throwable, ErrorCode errorCode, Object... args) {
		super(throwable, errorCode, args);
		this.type = EXCEPTION_TYPE_NULLPARTICI;
		this.solution = ResManager.loadKDString("会签投票模式时，参与人至少需要两个,请在异常监控中进行动态调整参与人！",
				"WFVoteParticipantException_1", "bos-wf-engine");
	}

	@Override
	public boolean needsRetry() {
		return false;
	}

}
