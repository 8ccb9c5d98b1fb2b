/*
 * Invalid argument error: the message becomes the only argument of the illegal-argument error
 * code, with no cause.
 */
package kd.bos.workflow.exception;

/**
 * 非法参数异常：参数为空或取值不合法。
 */
public class WFIllegalArgumentException extends WFException {

	private static final long serialVersionUID = 1L;

	public WFIllegalArgumentException(String message) {
		super((Throwable) null, WFErrorCode.illegAlargumentException(), message);
	}
}
