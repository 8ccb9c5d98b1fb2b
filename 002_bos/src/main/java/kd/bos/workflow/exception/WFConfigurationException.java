/*
 * Signals a configuration error: the constructor overwrites the base solution with one directing
 * users to system parameters, tags the type configuration, refuses retries and keeps the inherited
 * suspension.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * <pre>
 * 工作流业务异常类-配置错误
 * </pre>
 */
public class WFConfigurationException extends WFEngineException {

	private static final long serialVersionUID = -2327735376763150194L;

	public WFConfigurationException(Throwable throwable, ErrorCode errorCode, Object... args) {
		super(throwable, errorCode, args);
		this.type = EXCEPTION_TYPE_CONFIGURATION;
		this.solution = ResManager.loadKDString("配置错误,请在系统参数中进行设置！", "WFConfigurationException_1", "bos-wf-engine");
	}

	@Override
	public boolean needsRetry() {
		return false;
	}
}
