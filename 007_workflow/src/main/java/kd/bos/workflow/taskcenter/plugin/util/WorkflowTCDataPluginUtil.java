package kd.bos.workflow.taskcenter.plugin.util;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Helpers of the task center lists: the tabs their tasks open in, the approval page, and the
 * bill tasks handled by pushing the bill on.
 */
public class WorkflowTCDataPluginUtil {

	/** The approval page of a task. */
	public static final String FORMID_APPROVAL = "wf_approvalbill";

	/** The main tab control pages open in. */
	public static final String TARGET_TAB = "_submaintab_";

	private WorkflowTCDataPluginUtil() {
	}

	private static TaskService getTaskService() {
		return ServiceFactory.getService(WorkflowService.class).getTaskService();
	}

	/** The tab control pages open in. */
	public static String getTargetTab() {
		return TARGET_TAB;
	}

	/** The page id a task's page of the given kind gets under a tab host: one page per task and kind. */
	public static String getPageId(Long taskId, String type, IFormView tabView) {
		// One id per host, kind and task: host "p1", kind "toHandle" and task 1001 give
		// "p1_toHandle_1001". Opening the same task again finds the same page.
		return String.format("%s_%s_%s", tabView.getPageId(), type, taskId);
	}

	/** The open page of a task of the given kind, or null. */
	public static IFormView getCurrentPageTab(Long taskId, String type, IFormView view) {
		IFormView tabView = DesignerModelUtil.getTabControlView(view);
		// Without a tab host the view's own page id is the prefix.
		IFormView host = tabView != null ? tabView : view;
		return view.getView(getPageId(taskId, type, host));
	}

	/** When the task's page of the given kind is open, it is brought to the front (true). */
	public static boolean hasCurrentPageTab(Long taskId, String type, IFormView view) {
		IFormView tab = getCurrentPageTab(taskId, type, view);
		if (tab == null) {
			return false;
		}
		// The open page is activated, and the action reaches the client through the calling view.
		tab.activate();
		view.sendFormAction(tab);
		return true;
	}

	/** Clears the selection of a list. */
	public static void clearSelectData(IFormView view) {
		if (view instanceof IListView) {
			((IListView) view).clearSelection();
		}
	}

	/**
	 * The show parameter of the approval page of a task to handle. A task that no longer exists
	 * gives a parameter carrying only errorInfo.
	 */
	public static FormShowParameter getApprovalParameter(Long taskId, CloseCallBack closeCallBack, IFormView view) {
		return getApprovalParameter(taskId, closeCallBack, view, "toHandle");
	}

	private static FormShowParameter getApprovalParameter(Long taskId, CloseCallBack closeCallBack, IFormView view,
			String type) {
		FormShowParameter parameter = new FormShowParameter();
		// A null task id skips the lookup and gives the error parameter.
		TaskInfo task = taskId == null ? null : getTaskService().findTaskByIdAndType(taskId, type);
		if (task == null) {
			// Only errorInfo is set and the form id stays null, which showApprovalPage takes to
			// mean the task is gone.
			parameter.setCustomParam("errorInfo",
					ApprovalPluginUtil.getTaskNotExistInfo(taskId == null ? null : String.valueOf(taskId), null));
			return parameter;
		}
		parameter.setFormId(FORMID_APPROVAL);
		parameter.setCustomParam("taskId", taskId);
		parameter.setCustomParam("type", type);
		parameter.setCustomParam("pcShow", Boolean.TRUE);
		parameter.setCloseCallBack(closeCallBack);
		IFormView tabView = DesignerModelUtil.getTabControlView(view);
		if (tabView != null) {
			// A fixed page id is given only in a tab, where getCurrentPageTab looks for it.
			parameter.setPageId(getPageId(taskId, type, tabView));
			parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			parameter.getOpenStyle().setTargetKey(TARGET_TAB);
		} else {
			parameter.getOpenStyle().setShowType(ShowType.NonModal);
		}
		return parameter;
	}

	/**
	 * Opens the approval page of a task (of the given list kind); an already open page is brought
	 * to the front. False when the task no longer exists.
	 */
	public static Boolean showApprovalPage(Long taskId, IFormView view, CloseCallBack closeCallBack, String type) {
		// An open page is brought to the front without looking the task up again.
		if (hasCurrentPageTab(taskId, type, view)) {
			return Boolean.TRUE;
		}
		FormShowParameter parameter = getApprovalParameter(taskId, closeCallBack, view, type);
		if (parameter.getFormId() == null) {
			return Boolean.FALSE;
		}
		IFormView tabView = DesignerModelUtil.getTabControlView(view);
		if (tabView != null) {
			// The page opens in the tab host, and its action is sent through the calling view.
			tabView.showForm(parameter);
			view.sendFormAction(tabView);
		} else {
			view.showForm(parameter);
		}
		return Boolean.TRUE;
	}

	/**
	 * Handles bill tasks by pushing their bill on: opens the tasks' processing page with the task
	 * ids; its result comes back to the plug-in under callBackId.
	 */
	public static void manualPush(List<Long> taskIds, String processingPage, AbstractFormPlugin plugin, String callBackId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(processingPage);
		parameter.setCustomParam("taskIds", taskIds);
		// The processing page is always opened for tasks to handle.
		parameter.setCustomParam("type", "toHandle");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
		plugin.getView().showForm(parameter);
	}
}
