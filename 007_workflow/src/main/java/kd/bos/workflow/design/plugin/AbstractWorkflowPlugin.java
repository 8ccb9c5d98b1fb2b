package kd.bos.workflow.design.plugin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Base of the workflow form plug-ins: reaches the workflow services and opens child forms whose
 * results come back to this plug-in's closedCallBack under the action id they were opened with.
 */
public class AbstractWorkflowPlugin extends AbstractFormPlugin {

	/**
	 * getClass() names the log after the concrete subclass.
	 */
	protected Log logger = LogFactory.getLog(getClass());

	protected WorkflowService getWorkflowService() {
		// The service is looked up on every call and never kept here.
		return ServiceFactory.getService(WorkflowService.class);
	}

	protected TaskService getTaskService() {
		return getWorkflowService().getTaskService();
	}

	protected RepositoryService getRepositoryService() {
		return getWorkflowService().getRepositoryService();
	}

	protected RuntimeService getRuntimeService() {
		return getWorkflowService().getRuntimeService();
	}

	protected ManagementService getManagementService() {
		return getWorkflowService().getManagementService();
	}

	/**
	 * A modal form whose close call-back comes to this plug-in with actionId.
	 */
	protected FormShowParameter getShowParameter(String actionId, String formId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The result comes back to this plug-in's closedCallBack, tagged with actionId.
		parameter.setCloseCallBack(new CloseCallBack(this, actionId));
		return parameter;
	}

	protected FormShowParameter getShowParameter(String actionId, String formId, Map<String, Object> params) {
		FormShowParameter parameter = getShowParameter(actionId, formId);
		if (params != null) {
			// Null params are skipped.
			parameter.setCustomParams(params);
		}
		return parameter;
	}

	protected FormShowParameter getShowParameter(String actionId, String formId, String caption,
			Map<String, Object> params) {
		FormShowParameter parameter = getShowParameter(actionId, formId, params);
		// The caption is set last, on top of the modal form and its call-back.
		parameter.setCaption(caption);
		return parameter;
	}

	protected void showForm(FormShowParameter parameter) {
		getView().showForm(parameter);
	}

	/**
	 * Opens formId as a modal form with the given custom parameters; its result comes back under
	 * actionId.
	 */
	protected void showForm(String actionId, String formId, Map<String, Object> params) {
		showForm(getShowParameter(actionId, formId, params));
	}

	protected void showForm(String actionId, String formId, String caption, Map<String, Object> params) {
		showForm(getShowParameter(actionId, formId, caption, params));
	}

	/**
	 * Opens formId inside the container control of this page with the given custom parameters;
	 * returns the new page's id.
	 */
	protected String showFormInContainer(String formId, String container, Map<String, Object> params) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		// Not modal and with no close call-back: the page shows inside the container and sends no
		// result back here.
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey(container);
		if (params != null) {
			parameter.setCustomParams(params);
		}
		showForm(parameter);
		return parameter.getPageId();
	}

	/**
	 * Whether the current user may work on processes of the given organisation unit (a
	 * non-administrator may not touch what an administrator owns).
	 */
	protected boolean canDoOperation(Long orgUnitId) {
		// The context's user id must be numeric, or Long.parseLong throws NumberFormatException.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		return WfAdminUtil.canDoOperation(userId, orgUnitId);
	}
}
