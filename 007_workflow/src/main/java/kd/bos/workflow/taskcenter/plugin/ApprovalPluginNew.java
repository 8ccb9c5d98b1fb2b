package kd.bos.workflow.taskcenter.plugin;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * The approval page plug-in: reads the task the page was opened for (custom parameters taskId,
 * type, activityId, onlyView, billExist, pcShow) into a task handle context.
 */
public class ApprovalPluginNew extends AbstractFormPlugin {

	protected Log logger = LogFactory.getLog(getClass());

	/** The task of the page for the current user (read once, or handed over by an event). */
	protected TaskHandleContext context;

	protected TaskService getTaskService() {
		return ServiceFactory.getService(WorkflowService.class).getTaskService();
	}

	/** The task of the page for the current user, read once. */
	protected TaskHandleContext getTaskHandleContext() {
		// Built on first use only; later calls return the same context.
		if (context == null) {
			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			TashHandleParam param = new TashHandleParam();
			param.setType(ApprovalPluginUtil.getTypeFromParams(customParams));
			param.setTaskId(toLong(customParams.get("taskId")));
			param.setActivityId(toLong(customParams.get("activityId")));
			Object onlyView = customParams.get("onlyView");
			// onlyView and billExist stay null when absent, apart from false.
			param.setOnlyView(onlyView == null ? null : Boolean.valueOf(onlyView.toString()));
			Object billExist = customParams.get("billExist");
			param.setBillExist(billExist == null ? null : Boolean.valueOf(billExist.toString()));
			Object pcShow = customParams.get("pcShow");
			// Same rule as ApprovalPageTpl.isPCShow: a missing pcShow counts as PC.
			param.setPCShow(pcShow == null || Boolean.parseBoolean(pcShow.toString()));
			param.setCustomParams(customParams);
			// If the service returns null, the next call asks again.
			context = getTaskService().setUpTaskHandleContext(param);
		}
		return context;
	}

	/**
	 * The approval page handed over its task: its decisions (as JSON) and its node are kept in the
	 * page cache under the names the comment area reads.
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		if (e instanceof AfterCreatNewDataForApprovalCustomEvent) {
			AfterCreatNewDataForApprovalCustomEvent evt = (AfterCreatNewDataForApprovalCustomEvent) e;
			// Cache keys are case-sensitive, so these do not share entries with ApprovalPageTpl's
			// "decisionOptionList" and "taskDefinitionKey".
			getPageCache().put("decisionOptions", SerializationUtils.toJsonString(evt.getDecisionOptions()));
			getPageCache().put("taskdefinitionkey", evt.getContext().getTask().getTaskDefinitionKey());
		}
	}

	/** The approval node of the page's task; null when it is no approval node. */
	protected AuditTask getAuditTaskElements() {
		TaskHandleContext ctx = getTaskHandleContext();
		TaskInfo task = ctx == null ? null : ctx.getTask();
		// No context or no task gives null, and no definition lookup is made.
		if (task == null) {
			return null;
		}
		FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(),
				task.getProcessInstanceId(), task.getTaskDefinitionKey());
		return element instanceof AuditTask ? (AuditTask) element : null;
	}

	private static Long toLong(Object value) {
		if (value == null || value.toString().trim().isEmpty()) {
			return null;
		}
		// Numbers lose any fraction; text is trimmed, and non-numeric text throws
		// NumberFormatException.
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
	}
}
