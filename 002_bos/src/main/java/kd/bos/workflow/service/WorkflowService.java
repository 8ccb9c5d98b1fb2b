/*
 * Single entry point to the engine's repository, runtime, task, history and management services,
 * plus a flowchart viewer keyed by the page that opens it; the remaining operations come from the
 * extended IWorkflowService.
 */
package kd.bos.workflow.service;

import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;

/**
 * 工作流服务：流程引擎各服务的入口。
 */
public interface WorkflowService extends IWorkflowService {

	RepositoryService getRepositoryService();

	RuntimeService getRuntimeService();

	TaskService getTaskService();

	HistoryService getHistoryService();

	ManagementService getManagementService();

	/** 在页面 pageId 上打开单据的流程图 */
	void viewFlowchart(String pageId, Object businessKey);

}
