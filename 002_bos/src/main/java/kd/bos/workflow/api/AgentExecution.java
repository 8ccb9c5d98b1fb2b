/*
 * Read-only view of a process execution handed to listeners and plugins. Only getTransientBill has
 * a default, which returns null.
 */
package kd.bos.workflow.api;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 流程执行对外（插件、监听）的只读视图。
 */
public interface AgentExecution {

	String getBusinessKey();

	String getEntityNumber();

	Long getCurrentTaskId();

	AgentTask getCurrentTask();

	Long getProcessDefinitionId();

	Long getProcessInstanceId();

	/**
	 * 当前节点：视图中为 {@link WorkflowElement}，引擎的执行中为流程模型的节点。
	 */
	Object getCurrentFlowElement();

	Long getStartUserId();

	/** 触发当前处理的执行事件名 */
	String getEventName();

	/** 执行中暂存的单据；没有时为 null */
	default DynamicObject getTransientBill() {
		return null;
	}

}
