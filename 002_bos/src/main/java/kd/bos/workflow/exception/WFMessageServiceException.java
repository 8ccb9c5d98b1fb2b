/*
 * Unified exception for message-sending failures. Every constructor replaces the base solution
 * with DEFAULT_SOLUTION, getType always reports messageService, and the instance is never
 * suspended. Retry depends on the error code: codes listed in NEED_RETRY are not retried, all
 * others are.
 */
package kd.bos.workflow.exception;

import java.util.HashSet;
import java.util.Set;

import kd.bos.exception.ErrorCode;

/**
 * <pre>
 * 消息发送异常,统一的消息异常类
 * </pre>
 */
public class WFMessageServiceException extends WFEngineException {

    private static final long serialVersionUID = 1L;
    private static final String DEFAULT_SOLUTION = "";

    // 集合中的错误码不重试
    private static final Set<ErrorCode> NEED_RETRY = new HashSet<>();
    static {
        // sendMsgWithoutContentError is the only registered code, so it is the only one for which
        // needsRetry returns false.
        NEED_RETRY.add(WFErrorCode.sendMsgWithoutContentError());
    }

    public WFMessageServiceException(String message) {
        super(message);
        this.solution = DEFAULT_SOLUTION;
    }

    private WFMessageServiceException(String message, Throwable throwable) {
        super(message, throwable);
        this.solution = DEFAULT_SOLUTION;
    }

    public WFMessageServiceException(Throwable throwable, ErrorCode errorCode, Object... args) {
        super(throwable, errorCode, args);
        this.solution = DEFAULT_SOLUTION;
    }

    @Override
    public boolean needsRetry() {
        if (NEED_RETRY.contains(errorCode)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the constant regardless of setType, so the stored type field is never reported.
     */
    @Override
    public String getType() {
        return EXCEPTION_TYPE_MESSAGESERVICE;
    }

    @Override
    public boolean needsSuspendProinstance() {
        return false;
    }
}
