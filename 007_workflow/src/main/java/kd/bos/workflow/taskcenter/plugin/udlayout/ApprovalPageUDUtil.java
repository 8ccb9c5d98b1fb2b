/*
 * Gives the approval pages the workflow task service, fetched from the service factory on each
 * call. The class has only a private constructor and is never instantiated.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Helpers of the user-defined approval pages.
 */
public class ApprovalPageUDUtil {

	private ApprovalPageUDUtil() {
	}

	public static TaskService getTaskService() {
		return ServiceFactory.getService(WorkflowService.class).getTaskService();
	}
}
