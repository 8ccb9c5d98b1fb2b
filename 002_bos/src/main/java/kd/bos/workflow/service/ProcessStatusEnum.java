/*
 * Status of a bill in the workflow. Each status has a stable code and a description that is
 * localized when read, and the query methods group the running and retrying states together.
 */
package kd.bos.workflow.service;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据在流程中的状态：按单据的流程作业（寻址、启动、流转）与流程实例得出。
 */
public enum ProcessStatusEnum {

	/** 没有流程 */
	NONE("none", "没有流程"),
	/** 流程已正常结束 */
	PROCESSNORMALFINISHED("processNormalFinished", "流程已结束"),
	/** 流程在等待处理 */
	PROCESSWAIT("processWait", "流程等待处理"),
	/** 流转消息出错挂起 */
	PROCESSSUSPEND("processSuspend", "流程流转挂起"),
	/** 流转消息执行中 */
	TRIGGERMSGRUNING("triggerMsgRunning", "流程流转中"),
	/** 启动消息执行中 */
	STARTMSGRUNING("startMsgRunning", "流程启动中"),
	/** 启动消息出错挂起 */
	STARTMSGSUSPEND("startMsgSuspend", "流程启动挂起"),
	/** 启动（或流转）消息出错后重试中 */
	STARTMSGONTRYINGWHENERRORED("startMsgOnTryingWhenErrored", "流程启动出错重试中"),
	/** 寻址消息执行中 */
	ADDRESSMSGRUNING("addressMsgRunning", "流程寻址中"),
	/** 寻址消息出错挂起 */
	ADDRESSMSGSUSPEND("addressMsgSuspend", "流程寻址挂起"),
	/** 寻址消息出错后重试中 */
	ADDRESSMSGONTRYINGWHENERRORED("addressMsgOnTryingWhenErrored", "流程寻址出错重试中"),
	;

	private final String code;
	private final String description;

	ProcessStatusEnum(String code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		// The constant's text is passed as the default with the resource key ProcessStatusEnum_
		// plus the constant name, e.g. ProcessStatusEnum_NONE.
		return ResManager.loadKDString(description, "ProcessStatusEnum_" + name(), "bos-wf-engine");
	}

	/** 状态编码的描述，未知编码时为编码本身 */
	public static String getDescription(String code) {
		// Scans the constants by code; a null or unknown code is returned as is, e.g. "foo" gives
		// "foo".
		for (ProcessStatusEnum status : values()) {
			if (status.code.equals(code)) {
				return status.getDescription();
			}
		}
		return code;
	}

	/** 没有流程或流程已结束时可以发起新流程 */
	public boolean canNewProcessInstance() {
		return this == NONE || this == PROCESSNORMALFINISHED;
	}

	public boolean isWaiting() {
		return this == PROCESSWAIT;
	}

	public boolean isFlowMsgSuspend() {
		return this == PROCESSSUSPEND;
	}

	public boolean isFowMsgRunning() {
		return this == TRIGGERMSGRUNING;
	}

	public boolean isStartingMsgSuspend() {
		return this == STARTMSGSUSPEND;
	}

	public boolean isStartingMsgRunning() {
		// A start that is retrying after an error also counts as running, so callers do not treat
		// it as suspended.
		return this == STARTMSGRUNING || this == STARTMSGONTRYINGWHENERRORED;
	}

	public boolean isAddressMsgSuspend() {
		return this == ADDRESSMSGSUSPEND;
	}

	public boolean isAddressMsgRunning() {
		// Likewise, an addressing retry after an error counts as running, not as suspended.
		return this == ADDRESSMSGRUNING || this == ADDRESSMSGONTRYINGWHENERRORED;
	}
}
