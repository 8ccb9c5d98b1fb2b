package kd.bos.workflow.design.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Helpers of the process instance screens (the instance list, the bill's process page, the
 * flowchart): suspend and resume, jump, force-terminate, and the lists they open.
 * <p>
 * The confirmations come back to the page's plug-ins under "suspend" and "feiqi"; the jump page
 * under "wf_skipnode" and the terminate opinion page under "wf_adminabandon_option".
 */
public class ProcessInstancePluginUtil {

	public static final String BTN_SUSPEND = "suspend";
	public static final String BTN_REVOKESUSPEND = "barrevokesuspend";
	public static final String BTN_SKIP = "skip";
	public static final String BTN_ABANDON = "feiqi";

	public static final String FORMID_SKIPNODE = "wf_skipnode";
	public static final String FORMID_ADMINABANDON = "wf_adminabandon_option";
	public static final String FORMID_DYNUPDATE = "wf_dynupdateprocinst";
	public static final String FORMID_PROCESSCONFIG = "wf_processconfig";

	private static final String CURSELPROCESSINSTANCEID = "CURSELPROCESSINSTANCEID";
	private static final String DESTNODEID = "DESTNODEID";
	private static final String SRCID = "SRCID";

	private ProcessInstancePluginUtil() {
	}

	private static WorkflowService service() {
		return ServiceFactory.getService(WorkflowService.class);
	}

	private static RuntimeService runtime() {
		return service().getRuntimeService();
	}

	private static String text(String s, String key) {
		return ResManager.loadKDString(s, key, "bos-wf-formplugin", new Object[0]);
	}

	private static void refresh(IFormView view) {
		// Only a list view is cleared and refreshed. Any other view is left as it is.
		if (view instanceof IListView) {
			((IListView) view).clearSelection();
			((IListView) view).refresh();
		}
	}

	// ---- state of the buttons

	/**
	 * Enables the instance buttons of a page by the state of the selected executions: suspend
	 * while none is suspended, resume while some are; jump and terminate only for one selected
	 * instance.
	 */
	public static void buttonAvailable(List<Long> executionIds, Object focusPkId, IFormView view, int selectedCount) {
		// With no selection, suspend is enabled and resume disabled. One suspended execution among
		// the selected is enough to flip both buttons.
		boolean anySuspended = executionIds != null && !executionIds.isEmpty()
				&& !runtime().getSuspendedExecutions(executionIds).isEmpty();
		view.setEnable(!anySuspended, BTN_SUSPEND);
		view.setEnable(anySuspended, BTN_REVOKESUSPEND);
		// Both a single selection and a focused row are required.
		view.setEnable(selectedCount == 1 && focusPkId != null, BTN_SKIP, BTN_ABANDON);
	}

	/** Whether the maintenance of the instances is kept to administrators (for this user). */
	public static boolean isAdministratorOperability(List<Long> procInstIds) {
		// An empty list gives false without asking the admin control. The user id must be numeric
		// text, or parseLong throws.
		return procInstIds != null && !procInstIds.isEmpty()
				&& WfAdminUtil.controlBtnByAdmin(Long.parseLong(RequestContext.get().getUserId()));
	}

	/** Whether some of the instances are suspended (their participants cannot be updated then). */
	public static boolean isSuspendParticipantAvailable(List<Long> procInstIds) {
		return procInstIds != null && !procInstIds.isEmpty() && !runtime().getSuspendedExecutions(procInstIds).isEmpty();
	}

	/** Whether the instance still runs and is not suspended; if not, the user is told why. */
	public static boolean canContinue(Long procInstId, IFormView view) {
		// A null id gets the same message as a missing or ended instance.
		ExecutionEntity instance = procInstId == null ? null : runtime().getProcessInstance(procInstId);
		if (instance == null) {
			view.showTipNotification(text("流程实例不存在或已结束，请刷新后重试。", "ProcessInstancePluginUtil_1"));
			return false;
		}
		List<Long> ids = new ArrayList<>(1);
		ids.add(procInstId);
		if (!runtime().getSuspendedExecutions(ids).isEmpty()) {
			view.showTipNotification(text("流程实例已挂起，请先解除挂起。", "ProcessInstancePluginUtil_2"));
			return false;
		}
		return true;
	}

	// ---- suspend and resume

	/** Asks whether to suspend the instances; the answer comes back under "suspend". */
	public static void suspend(IFormView view, List<Long> procInstIds) {
		if (procInstIds == null || procInstIds.isEmpty()) {
			view.showTipNotification(text("请选择流程实例。", "ProcessInstancePluginUtil_3"));
			return;
		}
		// The page's confirm callback must answer "suspend" by calling confirmSuspend. Nothing is
		// suspended here.
		view.showConfirm(text("挂起后流程将暂停流转，确定挂起吗？", "ProcessInstancePluginUtil_4"), MessageBoxOptions.YesNo,
				new ConfirmCallBackListener(BTN_SUSPEND));
	}

	/** Suspends the instances (the answer was yes); a list is refreshed, a page's buttons updated. */
	public static void confirmSuspend(IFormView view, List<Long> procInstIds, boolean isList, AbstractFormPlugin plugin) {
		// procInstIds must be non-null. Instances are suspended one by one, so a failure stops the
		// loop with the earlier ones already suspended and shows no success message.
		for (Long id : procInstIds) {
			runtime().suspendProcessInstanceById(id);
		}
		view.showSuccessNotification(text("挂起成功。", "ProcessInstancePluginUtil_5"));
		if (isList) {
			refresh(view);
		} else {
			view.setEnable(Boolean.FALSE, BTN_SUSPEND);
			view.setEnable(Boolean.TRUE, BTN_REVOKESUSPEND);
		}
	}

	/** Resumes the suspended instances. */
	public static void revokeSuspend(IFormView view, List<Long> procInstIds) {
		if (procInstIds == null || procInstIds.isEmpty()) {
			view.showTipNotification(text("请选择流程实例。", "ProcessInstancePluginUtil_3"));
			return;
		}
		for (Long id : procInstIds) {
			runtime().activateProcessInstanceById(id);
		}
		view.showSuccessNotification(text("解除挂起成功。", "ProcessInstancePluginUtil_6"));
		// Here the view's type decides, whereas confirmSuspend takes an isList flag.
		if (view instanceof IListView) {
			refresh(view);
		} else {
			view.setEnable(Boolean.TRUE, BTN_SUSPEND);
			view.setEnable(Boolean.FALSE, BTN_REVOKESUSPEND);
		}
	}

	// ---- jump

	/** Opens the page to pick the node one instance jumps to; the choice comes back under "wf_skipnode". */
	public static void skip(IFormView view, List<Long> procInstIds, AbstractFormPlugin plugin) {
		// Exactly one instance must be selected. Zero or several get the same message.
		if (procInstIds == null || procInstIds.size() != 1) {
			view.showTipNotification(text("请选择一条流程实例。", "ProcessInstancePluginUtil_7"));
			return;
		}
		if (!canContinue(procInstIds.get(0), view)) {
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(FORMID_SKIPNODE);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("procInstId", procInstIds.get(0));
		// The action id is the form id, so the plug-in recognises the result by "wf_skipnode".
		parameter.setCloseCallBack(new CloseCallBack(plugin, FORMID_SKIPNODE));
		view.showForm(parameter);
	}

	/**
	 * The jump met a suspended instance and the user chose to go on: the instance is resumed and
	 * jumps to the node kept in the page cache.
	 */
	public static void skipSuspend(IFormView view, IPageCache pageCache) {
		try {
			// The cache must already hold the instance id, the node id and the source id. A
			// missing or non-numeric instance id throws here.
			Long pk = Long.valueOf(pageCache.get(CURSELPROCESSINSTANCEID));
			// The instance is resumed before the jump. If the jump then fails, it stays resumed.
			runtime().activateProcessInstanceById(pk);
			service().getManagementService().jumpToNode(pk, pageCache.get(DESTNODEID), true, pageCache.get(SRCID));
			view.showSuccessNotification(text("跳转成功！", "ProcessInstancePluginUtil_8"));
			refresh(view);
		} finally {
			pageCache.remove(CURSELPROCESSINSTANCEID);
			pageCache.remove(DESTNODEID);
			pageCache.remove(SRCID);
		}
	}

	// ---- terminate

	/** Asks whether to terminate the instance; the answer comes back under "feiqi". */
	public static void abandon(IFormView view, Long procInstId, AbstractFormPlugin plugin) {
		// A null id returns silently. A missing or suspended instance is reported by canContinue.
		if (procInstId == null || !canContinue(procInstId, view)) {
			return;
		}
		view.showConfirm(text("强制终止后流程将结束且无法恢复，确定终止吗？", "ProcessInstancePluginUtil_9"), MessageBoxOptions.YesNo,
				new ConfirmCallBackListener(BTN_ABANDON));
	}

	/** The same question for the instance kept by a list plug-in. */
	public static void abandonConfirm(AbstractFormPlugin plugin, IFormView view) {
		// Unlike abandon, the instance is not checked here.
		view.showConfirm(text("强制终止后流程将结束且无法恢复，确定终止吗？", "ProcessInstancePluginUtil_9"), MessageBoxOptions.YesNo,
				new ConfirmCallBackListener(BTN_ABANDON));
	}

	/** The user confirmed: the page asking for the terminate opinion opens. */
	public static void realAbandon(IFormView view, String procInstId) {
		if (WfUtils.isEmpty(procInstId)) {
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(FORMID_ADMINABANDON);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("procInstId", procInstId);
		// The cast picks the constructor taking a class name rather than a plug-in. null names no
		// class; only the action id is given.
		parameter.setCloseCallBack(new CloseCallBack((String) null, FORMID_ADMINABANDON));
		view.showForm(parameter);
	}

	/** The opinion page returned (its opinion, as text or under "opinion"): the instance is terminated. */
	public static void adminAbandonOpionCallback(IFormView view, String procInstId, Object returnData) {
		// The text "null" is treated like an empty id, and nothing is terminated.
		if (returnData == null || WfUtils.isEmpty(procInstId) || "null".equals(procInstId)) {
			return;
		}
		// A map gives its "opinion" entry and anything else its own text. A missing opinion
		// becomes an empty cause.
		Object opinion = returnData instanceof Map ? ((Map<?, ?>) returnData).get("opinion") : returnData;
		LocaleString cause = new LocaleString(opinion == null ? "" : opinion.toString());
		ProcessEngineConfigurationImpl config = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
				.getProcessEngineConfiguration();
		// Runs on the default engine's command executor with reason "forceAbort". The id must be
		// numeric text, or Long.valueOf throws.
		config.getCommandExecutor().execute(new AbandonProcessCmd(Long.valueOf(procInstId), cause, "forceAbort"));
		view.showSuccessNotification(text("流程已强制终止。", "ProcessInstancePluginUtil_10"));
		refresh(view);
	}

	/** Refreshes the parent list and closes this page. */
	public static void closeAndRefreshParentView(IFormView view) {
		IFormView parent = view.getParentView();
		// Only a list parent is refreshed and sent its actions. Any other parent is left alone,
		// and the page closes in both cases.
		if (parent instanceof IListView) {
			((IListView) parent).refresh();
			view.sendFormAction(parent);
		}
		view.close();
	}

	// ---- lists and pages about the instances

	private static void showList(IFormView view, String entity, String caption, QFilter filter) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId(entity);
		parameter.setCaption(caption);
		ListFilterParameter filterParameter = new ListFilterParameter();
		filterParameter.setFilter(filter);
		parameter.setListFilterParameter(filterParameter);
		// Every list here opens in a new main tab page, not as a modal.
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(parameter);
	}

	/** The failed jobs of the instances. */
	public static void openErrorMSGList(List<Long> procInstIds, IFormView view) {
		showList(view, "wf_deadletterjob", text("异常信息", "ProcessInstancePluginUtil_11"),
				new QFilter("processInstanceId", "in", procInstIds));
	}

	/** The tasks the instances wait on now. */
	public static void viewCurrentTask(IFormView view, List<Long> procInstIds) {
		if (procInstIds == null || procInstIds.isEmpty()) {
			view.showTipNotification(text("请选择流程实例。", "ProcessInstancePluginUtil_3"));
			return;
		}
		showList(view, "wf_task", text("当前任务", "ProcessInstancePluginUtil_12"),
				new QFilter("processInstanceId", "in", procInstIds));
	}

	/** The transfer records of the instances' tasks. */
	public static void showTransferLog(IFormView view, List<Long> procInstIds) {
		if (procInstIds == null || procInstIds.isEmpty()) {
			view.showTipNotification(text("请选择流程实例。", "ProcessInstancePluginUtil_3"));
			return;
		}
		showList(view, "wf_taskhandlelog", text("转交记录", "ProcessInstancePluginUtil_13"),
				new QFilter("processInstanceId", "in", procInstIds));
	}

	/** Opens the dynamic update of the running instances (their participants and nodes). */
	public static void updateProcInst(IFormView view, List<Long> procInstIds) {
		if (procInstIds == null || procInstIds.size() != 1) {
			view.showTipNotification(text("请选择一条流程实例。", "ProcessInstancePluginUtil_7"));
			return;
		}
		if (!canContinue(procInstIds.get(0), view)) {
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(FORMID_DYNUPDATE);
		// Unlike the jump page, the dynamic update opens in a new main tab page and has no close
		// callback.
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setCustomParam("procInstId", procInstIds.get(0));
		view.showForm(parameter);
	}

	/** Opens the configuration (scheme) the instance runs with. */
	public static void showProcessConfiguration(IFormView view, Long procInstId) {
		if (procInstId == null) {
			view.showTipNotification(text("请选择一条流程实例。", "ProcessInstancePluginUtil_7"));
			return;
		}
		// A missing instance still opens the page, but without procDefId.
		ExecutionEntity instance = runtime().getProcessInstance(procInstId);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(FORMID_PROCESSCONFIG);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("procInstId", procInstId);
		if (instance != null) {
			parameter.setCustomParam("procDefId", instance.getProcessDefinitionId());
		}
		view.showForm(parameter);
	}
}
