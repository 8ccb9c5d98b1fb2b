/*
 * Base workflow exception that keeps its own error code and arguments. getMessage formats the
 * code's message pattern with those arguments, e.g. the pattern "%s failed" with the argument "x"
 * gives "x failed".
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 工作流异常基类：带错误码与格式化参数，消息按错误码的文本格式化参数得到。
 */
public class WFException extends KDException {

	private static final long serialVersionUID = 1L;

	protected ErrorCode errorCode;

	protected Object[] args;

	public WFException(Throwable throwable, ErrorCode errorCode, Object... args) {
		super(throwable, errorCode, args);
		this.errorCode = errorCode;
		this.args = args;
	}

	public WFException(ErrorCode errorCode, Object... args) {
		this((Throwable) null, errorCode, args);
	}

	/**
	 * The message becomes the only argument of the inner error code.
	 */
	public WFException(String message) {
		this((Throwable) null, WFErrorCode.engineError(), message);
	}

	public WFException(String message, Throwable throwable) {
		this(throwable, WFErrorCode.engineError(), message);
	}

	@Override
	public ErrorCode getErrorCode() {
		return errorCode;
	}

	@Override
	public Object[] getArgs() {
		return args;
	}

	@Override
	public String getMessage() {
		String pattern = errorCode == null ? null : errorCode.getMessage();
		if (pattern == null) {
			// With no pattern, the first non-null argument is the message itself; otherwise the
			// message is null.
			return args != null && args.length > 0 && args[0] != null ? String.valueOf(args[0]) : null;
		}
		// A pattern with no arguments is returned unformatted.
		if (args == null || args.length == 0) {
			return pattern;
		}
		try {
			return String.format(pattern, args);
		} catch (RuntimeException e) {
			return pattern;
		}
	}
}
