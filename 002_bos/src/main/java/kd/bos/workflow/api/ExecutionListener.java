/*
 * Callback with one method, which receives the execution's read-only view.
 */
package kd.bos.workflow.api;

/**
 * 执行监听：流程执行到监听的事件时被通知。
 */
public interface ExecutionListener {

	void notify(AgentExecution execution);

}
