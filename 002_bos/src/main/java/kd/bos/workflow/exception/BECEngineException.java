/*
 * Business event centre engine error: a message plus the wrapped cause, passed straight to the
 * engine exception.
 */
package kd.bos.workflow.exception;

/**
 * 业务事件中心引擎异常。
 */
public class BECEngineException extends WFEngineException {

	private static final long serialVersionUID = 1L;

	public BECEngineException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
