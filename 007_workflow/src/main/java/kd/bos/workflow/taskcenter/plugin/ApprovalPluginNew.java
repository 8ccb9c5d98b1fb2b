package kd.bos.workflow.taskcenter.plugin;

import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * The approval page plug-in: reads the task the page was opened for (custom parameters taskId,
 * type, activityId, onlyView, billExist, pcShow) into a task handle context.
 */
public class ApprovalPluginNew extends AbstractFormPlugin {

	protected Log logger = LogFactory.getLog(getClass());

	private TaskHandleContext taskHandleContext;

	protected TaskService getTaskService() {
		return ServiceFactory.getService(WorkflowService.class).getTaskService();
	}

	/** The task of the page for the current user, read once. */
	protected TaskHandleContext getTaskHandleContext() {
		if (taskHandleContext == null) {
			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			TashHandleParam param = new TashHandleParam();
			param.setType(ApprovalPluginUtil.getTypeFromParams(customParams));
			param.setTaskId(toLong(customParams.get("taskId")));
			param.setActivityId(toLong(customParams.get("activityId")));
			Object onlyView = customParams.get("onlyView");
			param.setOnlyView(onlyView == null ? null : Boolean.valueOf(onlyView.toString()));
			Object billExist = customParams.get("billExist");
			param.setBillExist(billExist == null ? null : Boolean.valueOf(billExist.toString()));
			Object pcShow = customParams.get("pcShow");
			param.setPCShow(pcShow == null || Boolean.parseBoolean(pcShow.toString()));
			param.setCustomParams(customParams);
			taskHandleContext = getTaskService().setUpTaskHandleContext(param);
		}
		return taskHandleContext;
	}

	private static Long toLong(Object value) {
		if (value == null || value.toString().trim().isEmpty()) {
			return null;
		}
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
	}
}
