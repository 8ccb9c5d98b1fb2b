/*
 * Holds workflow-wide constants; ADMIN is the system administrator's user id.
 */
package kd.bos.workflow.engine;

/**
 * 工作流常量。
 */
public class WfConstanst {

	/** 系统管理员的用户ID，系统发起的操作以其为操作人 */
	public static final long ADMIN = 1L;

	private WfConstanst() {
	}
}
