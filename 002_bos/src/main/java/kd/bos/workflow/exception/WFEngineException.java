/*
 * Base workflow engine exception carrying what is needed to classify and report a failure: a type
 * tag, a localized solution, the definition, instance, business key and element concerned, and
 * optional context text. Subclasses set type and solution in their constructors after super
 * returns, and override needsRetry and needsSuspendProinstance to decide whether the job is
 * retried and the instance suspended. Unless overridden, type is engine, retry is refused only for
 * a license verification error, and suspension is requested.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * <pre>
 * 工作流引擎异常基类
 * 子类按不同的异常情况设置异常类型、解决方案以及是否重试、是否挂起流程实例
 * </pre>
 */
public class WFEngineException extends WFException {

	private static final long serialVersionUID = 1L;

	/* 异常类型-系统错误 */
	public static final String EXCEPTION_TYPE_SYSTEM = "system";
	/* 异常类型-业务异常 */
	public static final String EXCEPTION_TYPE_BUSINESS = "business";
	/* 异常类型-子流程监控 */
	public static final String EXCEPTION_TYPE_SUBPROCESS = "subProcess";
	/* 异常类型-引擎执行异常 */
	public static final String EXCEPTION_TYPE_ENGINE = "engine";
	/* 异常类型-出口线计算异常 */
	public static final String EXCEPTION_TYPE_OUTSET = "outSet";
	/* 异常类型-流程模型异常（模型定义、模型读取异常等） */
	public static final String EXCEPTION_TYPE_MODELDEF = "modelDefine";
	/* 异常类型-参与者为空异常 */
	public static final String EXCEPTION_TYPE_NULLPARTICI = "nullParticipant";
	/* 异常类型-条件设置错误 */
	public static final String EXCEPTION_TYPE_CONDITIONPARSE = "conditionParse";
	/* 异常类型-未找到适用的子流程 */
	public static final String EXCEPTION_TYPE_NOTFINDSUBPROCESS = "notFindSubprocess";
	/* 异常类型-发送消息异常 */
	public static final String EXCEPTION_TYPE_MESSAGESERVICE = "messageService";
	/* 异常类型-发送http请求异常 */
	public static final String EXCEPTION_TYPE_HTTPREQUEST = "httpRequest";
	/* 异常类型-配置错误 */
	public static final String EXCEPTION_TYPE_CONFIGURATION = "configuration";
	/* 异常类型-自动流转（抄送、通知）解析错误 */
	public static final String EXCEPTION_TYPE_CIRCULATEPARSER = "circulateParse";
	/* 异常类型-单据转换失败 */
	public static final String EXCEPTION_TYPE_BILLCALC = "billCalc";

	/**
	 * 异常类型，默认为引擎执行异常
	 */
	protected String type = EXCEPTION_TYPE_ENGINE;

	/**
	 * 异常解决方案（异常产生原因，及解决方法）
	 */
	protected String solution;

	/**
	 * 流程定义ID
	 */
	protected Long processDefId;

	/**
	 * 流程实例ID,此异常针对那个实例ID进行的说明
	 */
	protected Long processInstanceId;

	/**
	 * 流程业务主键ID,此异常针对那个实例ID进行的说明
	 */
	protected String businessKey;

	/**
	 * 异常节点标识
	 */
	protected String elementId;

	/**
	 * 引擎异常上下文信息，附加在解决方案之后
	 */
	private String contextMsg;

	/**
	 * Picks a default solution by error code: configurationError gets the configuration-center
	 * hint, every other code gets the modify-and-republish hint; most subclasses overwrite it
	 * right after.
	 */
	public WFEngineException(Throwable throwable, ErrorCode errorCode, Object... args) {
		super(throwable, errorCode, args);

		if (WFErrorCode.configurationError().equals(errorCode)) {
			this.solution = ResManager.loadKDString("请到配置中心检查并修改相关配置信息！", "WFEngineException_1",
					"bos-wf-engine");
		} else {
			this.solution = ResManager.loadKDString("请修改流程，修改流程且发布后，可以废弃且自动重新激活流程！",
					"WFEngineException_2", "bos-wf-engine");
		}
	}

	/**
	 * Passes a null cause up and leaves solution null, so getSolution returns null unless a
	 * subclass or setSolution fills it.
	 */
	public WFEngineException(ErrorCode errorCode, Object[] args) {
		super(null, errorCode, args);
	}

	/**
	 * Uses the message as the sole format argument under the engine error code; solution stays
	 * null.
	 */
	public WFEngineException(String message, Throwable throwable) {
		super(throwable, WFErrorCode.engineError(), message);
	}

	/**
	 * Supplies a new Exception as the cause so the three-argument parent constructor is used;
	 * solution stays null.
	 */
	public WFEngineException(String message) {
		super(new Exception(), WFErrorCode.engineError(), message);
	}

	public String getType() {
		return type;
	}

	/**
	 * Subclasses that override getType, such as WFMessageServiceException, ignore the value stored
	 * here.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * With context set, solution S and context C yield S + the localized related-information label
	 * + C; with no context, solution is returned unchanged.
	 */
	public String getSolution() {
		if (contextMsg != null) {
			return solution + ResManager.loadKDString(" 相关信息：", "WFEngineException_3", "bos-wf-engine") + contextMsg;
		} else {
			return solution;
		}
	}

	public void setSolution(String solution) {
		this.solution = solution;
	}

	public Long getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(Long processDefId) {
		this.processDefId = processDefId;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public void setElementId(String actId) {
		this.elementId = actId;
	}

	public String getElementId() {
		return this.elementId;
	}

	public void setContextMsg(String msg) {
		this.contextMsg = msg;
	}

	public String getContextMsg() {
		return this.contextMsg;
	}

	/**
	 * 是否需要重试，子类可覆写此处
	 */
	public boolean needsRetry() {
		// 授权异常不需要重试
		if (WFErrorCode.licenseVerifyException().equals(this.errorCode)) {
			return false;
		} else {
			return true;
		}
	};

	/**
	 * Defaults to suspending the instance; the message, task and circulation exceptions return
	 * false instead.
	 */
	public boolean needsSuspendProinstance() {
		return true;
	}
}
