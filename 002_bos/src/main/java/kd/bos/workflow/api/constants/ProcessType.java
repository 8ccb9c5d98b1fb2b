package kd.bos.workflow.api.constants;

/**
 * 流程的类型：审批流与业务流。名称即流程模型中保存的类型值。
 */
public enum ProcessType {

	/** 审批流 */
	AuditFlow,
	/** 业务流 */
	BizFlow,

}
