/*
 * Read-only view of a task handed to plugins and listeners. It gives the task's ids, its names and
 * subject as locale strings, the owner and assignee, bill and handle state, and the execution it
 * belongs to through getExecution.
 */
package kd.bos.workflow.api;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 任务对外（插件、监听）的只读视图。
 */
public interface AgentTask {

	Long getId();

	ILocaleString getName();

	ILocaleString getDescription();

	Long getProcessInstanceId();

	Long getProcessDefinitionId();

	String getTaskDefinitionKey();

	AgentExecution getExecution();

	Long getOwnerId();

	Long getAssigneeId();

	/** 触发当前处理的任务事件名 */
	String getEventName();

	/** 当前执行的流程插件 */
	String getCurrentWFPlugin();

	ILocaleString getEntityName();

	ILocaleString getSubject();

	ILocaleString getStartName();

	String getEntityNumber();

	String getBusinessKey();

	ILocaleString getSenderName();

	String getHandleState();

	String getBillNo();

	Long getStarterId();

}
