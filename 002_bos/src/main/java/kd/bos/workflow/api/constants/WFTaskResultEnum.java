package kd.bos.workflow.api.constants;

/**
 * 任务处理结果的项：各项的名称即流程变量中保存结果的名称。
 */
public enum WFTaskResultEnum {

	/** 决策项编码 */
	auditNumber,
	/** 决策类型（同意、驳回、终止） */
	auditType,
	/** 决策项名称 */
	auditName,
	/** 审批意见 */
	auditMessage,

}
