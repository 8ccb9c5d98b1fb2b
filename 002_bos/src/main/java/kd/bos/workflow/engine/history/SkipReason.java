/*
 * Holds the string codes that record why a workflow node was skipped. There is no logic here, only
 * public constants.
 */
package kd.bos.workflow.engine.history;

public class SkipReason {
	// 启动节点
	public static final String BOOTNODE = "bootNode";
	// 非启动节点
	public static final String NONBOOTNODE = "nonBootNode";
	// 第一个人工任务
	public static final String FIRSTUSERTASK = "FirstUserTask";
	// 满足跳过条件
	public static final String MEETSKIPCONDITION = "MeetSkipCondition";
	/**
	 * Values are case-sensitive and their casing is not uniform (bootNode, FirstUserTask,
	 * AUTOAUDIT, parentProcessWithdraw), so a comparison must use the exact string below, not one
	 * rebuilt from the constant name.
	 */
	public static final String NOPARTICIPANT = "NoParticipant";
	// 与之前节点处理人相同
	public static final String SAMEPARTICIPANT = "SameParticipant";
	// 设置动态跳转
	public static final String DYNAMICJUMP = "DynamicJump";
	// 强制终止
	public static final String FORCEABORT = "ForceAbort";
	public static final String PERSONJUMP = "PersonJump";
	// 父流程跳转
	public static final String PARENTPROCESSJUMP = "ParentProcessJump";
	// 父流程终止
	public static final String PARENTPROCESSABORT = "ParentProcessAbort";
	// 父流程撤回
	public static final String PARENTPROCESSWITHDRAW = "parentProcessWithdraw";
	// 节点超时跳过
	public static final String EXPIRESKIP = "ExpireSkip";
	// 单据终止
	public static final String BILLABORT = "BillAbort";
	// 单据异常终止
	public static final String BILLEXCEPABORT = "BillExcepAbort";
	// 跳转前加签
	public static final String ADDSIGN = "AddSignBeforeJump";
	// 自动审核跳过
	public static final String AUTOAUDIT = "AUTOAUDIT";
	// 因流程冻结而跳过
	public static final String FROZEN = "FROZEN";
	/**
	 * The stored value NonSameBill does not spell the same as the constant name, so persisted data
	 * shows NonSameBill.
	 */
	public static final String NOSAMEBILL = "NonSameBill";
}
