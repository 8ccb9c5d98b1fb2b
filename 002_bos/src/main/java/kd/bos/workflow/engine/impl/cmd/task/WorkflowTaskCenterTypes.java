/*
 * Holds string constants for task center categories, a business key field and several workflow
 * entity names; the class cannot be instantiated.
 */
package kd.bos.workflow.engine.impl.cmd.task;

/**
 * 任务中心有关静态变量
 *
 */
public class WorkflowTaskCenterTypes {

	/**
	 * The constructor is private so the class serves only as a holder of constants.
	 */
	private WorkflowTaskCenterTypes() {
	}

	// 待办
	public static final String TOHANDLE = "toHandle";

	// 已办
	public static final String HANDLED = "handled";

	// 我已申请
	public static final String APPLYED = "applyed";

	public static final String TOAPPLY = "toApply";

	public static final String BUSINESSKEY = "businesskey";
	
	public static final String DYNAPPLY = "dynApply";

    public static final String TASK = "wf_task";
	
	public static final String HITASKINST = "wf_hitaskinst";
	
	public static final String HIPROCINST = "wf_hiprocinst";

	public static final String EXECUTION = "wf_execution";
}
