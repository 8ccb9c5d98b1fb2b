/*
 * Lifecycle states of the workflow engine service, including a failure state.
 */
package kd.bos.workflow.service.impl;

/**
 * 流程引擎服务的状态。
 */
public enum WorkflowEngineStatus {

	STOPPED, STARTING, STARTED, STOPPING, ERRORED,

}
