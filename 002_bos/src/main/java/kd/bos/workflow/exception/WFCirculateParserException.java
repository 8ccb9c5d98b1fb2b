/*
 * Reports failures while parsing automatic circulation targets. Both constructors tag the type
 * circulateParse and replace the base solution with a localized template whose %s is filled with
 * WfConfigurationUtil.getCirculationName(). Unlike most engine exceptions here, it asks for a
 * retry but does not suspend the process instance.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * <pre>
 * 自动流转解析异常:
 * 需要重试，但不挂起流程实例
 * </pre>
 */
public class WFCirculateParserException extends WFEngineException {

    private static final long serialVersionUID = 851418234678372469L;

    /**
     * The message-only path goes through the base constructor that supplies a fresh Exception as
     * cause under the engine error code.
     */
    public WFCirculateParserException(String message) {
        super(message);
        this.type = EXCEPTION_TYPE_CIRCULATEPARSER;
        this.solution = String.format(
                ResManager.loadKDString("自动%s解析错误，请流程管理员在异常流程信息列表上进行动态调整！", "WFCirculateParserException_1", "bos-wf-engine"),
                WfConfigurationUtil.getCirculationName());
    }

    public WFCirculateParserException(Throwable throwable, ErrorCode errorCode, Object... args) {
        super(throwable, errorCode, args);
        this.type = EXCEPTION_TYPE_CIRCULATEPARSER;
        this.solution = String.format(
                ResManager.loadKDString("自动%s解析错误，请流程管理员在异常流程信息列表上进行动态调整！", "WFCirculateParserException_1", "bos-wf-engine"),
                WfConfigurationUtil.getCirculationName());
    }

    @Override
    public boolean needsRetry() {
        return true;
    }

    @Override
    public boolean needsSuspendProinstance() {
        return false;
    }
}
