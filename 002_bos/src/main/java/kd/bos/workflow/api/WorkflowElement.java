/*
 * Read-only view of a process node or flow: its id, name and type.
 */
package kd.bos.workflow.api;

/**
 * 流程元素（节点、连线）对外的只读视图。
 */
public interface WorkflowElement {

	String getId();

	String getName();

	String getType();

}
