package kd.bos.workflow.management.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForCoordinateCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForHandledCustomEvent;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.BeforeSubmitCustomEvent;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * Base of the approval page templates (user-defined approval pages). It reads the task the page
 * was opened for, turns the page's custom events into typed calls, and gives its subclasses the
 * task's node, decisions, next nodes, the embedded bill and the close handling.
 * <p>
 * The page is opened with the custom parameters taskId, type (toHandle, handled …), activityId,
 * onlyView, billExist and pcShow.
 */
public class ApprovalPageTpl extends AbstractFormPlugin {

	/**
	 * getClass() is the runtime class, so each subclass logs under its own name.
	 */
	protected Log logger = LogFactory.getLog(getClass());

	/** The task the page shows, as read for the current user; set by the subclass that loads it. */
	protected AgentTaskHandleContext agentTaskHandleContext;

	protected TaskService getTaskService() {
		return ServiceFactory.getService(WorkflowService.class).getTaskService();
	}

	// ---- the page's custom events, as typed calls

	@Override
	public void customEvent(CustomEventArgs e) {
		// The first matching branch wins, so an event type that extends another must be tested
		// before it. An event of none of these types is ignored.
		if (e instanceof AfterCreatNewDataForApprovalCustomEvent) {
			afterCreatNewDataForApprovalCustomEvent((AfterCreatNewDataForApprovalCustomEvent) e);
		} else if (e instanceof AfterCreatNewDataForCoordinateCustomEvent) {
			afterCreatNewDataForCoordinateCustomEvent((AfterCreatNewDataForCoordinateCustomEvent) e);
		} else if (e instanceof AfterCreatNewDataForHandledCustomEvent) {
			afterCreatNewDataForHandledApprovalCustomEvent((AfterCreatNewDataForHandledCustomEvent) e);
		} else if (e instanceof BeforeSubmitCustomEvent) {
			beforeSubmitCustomEvent((BeforeSubmitCustomEvent) e);
		}
	}

	/** The page of a task to approve has its data. */
	public void afterCreatNewDataForApprovalCustomEvent(AfterCreatNewDataForApprovalCustomEvent e) {
	}

	/** The page of a coordinate (transfer, add-sign) task has its data. */
	public void afterCreatNewDataForCoordinateCustomEvent(AfterCreatNewDataForCoordinateCustomEvent e) {
	}

	/** The page of a handled task has its data. */
	public void afterCreatNewDataForHandledApprovalCustomEvent(AfterCreatNewDataForHandledCustomEvent e) {
	}

	/** A decision is about to be submitted; a listener may add variables or cancel. */
	public void beforeSubmitCustomEvent(BeforeSubmitCustomEvent e) {
	}

	// ---- the decisions clicked

	/** A decision button of the page was clicked: its decision is handled. */
	@Override
	public void click(EventObject evt) {
		// The base plug-in's click handling runs before the decision lookup. A click whose key is
		// no decision button only gets that.
		super.click(evt);
		// The source must be a Control, or the cast throws ClassCastException.
		handleDecisionClick(((Control) evt.getSource()).getKey());
	}

	/** A decision in a decision button's drop-down was clicked: its decision is handled. */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		handleDecisionClick(evt.getItemKey());
	}

	/**
	 * Hands the decision whose number is the key to handleTask when the key is one of the page's
	 * decision buttons (the page cache's btnKeys, the decisions in its decisionOptionList); any
	 * other key does nothing.
	 */
	protected void handleDecisionClick(String key) {
		// btnKeys is a comma-separated list such as "consent,reject", without spaces.
		String btnKeys = getPageCache().get("btnKeys");
		String decisions = getPageCache().get("decisionOptionList");
		// When either cache entry is missing, the click does nothing and nothing is shown.
		if (WfUtils.isEmpty(key) || WfUtils.isEmpty(btnKeys) || WfUtils.isEmpty(decisions)) {
			return;
		}
		// The key must be listed in btnKeys and also be a decision's number, both compared
		// ignoring case. For example, key "Consent" with btnKeys "consent,reject" and a decision
		// numbered "CONSENT" is handled.
		for (String btnKey : btnKeys.split(",")) {
			if (!key.equalsIgnoreCase(btnKey)) {
				continue;
			}
			for (DecisionOption decision : SerializationUtils.fromJsonStringToList(decisions, DecisionOption.class)) {
				if (key.equalsIgnoreCase(decision.getNumber())) {
					// A button click has no scene, so it is always null here.
					handleTask(decision, null);
					// Returning at once means a key listed twice in btnKeys is still handled only
					// once.
					return;
				}
			}
		}
	}

	/** Submits the chosen decision for the page's task; the approval page plug-ins do it. */
	public void handleTask(DecisionOption decisionOption, String scene) {
	}

	// ---- what the page is

	/** The page id of the approval page. */
	public String getApprovalPageId() {
		return getView().getPageId();
	}

	/** The page id of the bill shown in the page (made once and kept in the page cache). */
	public String getBillPageId() {
		// The id is kept so the embedded bill's view can be found again by
		// getView().getView(billPageId); a new id on every call would lose it.
		String pageId = getPageCache().get("billPageId");
		if (WfUtils.isEmpty(pageId)) {
			pageId = ApprovalPluginUtil.getBillPageId();
			getPageCache().put("billPageId", pageId);
		}
		return pageId;
	}

	/** Whether the page shows on a PC (not on a phone). */
	public boolean isPCShow() {
		Object pcShow = getView().getFormShowParameter().getCustomParam("pcShow");
		// A missing pcShow counts as PC. Any value other than "true" (case ignored) means a phone.
		return pcShow == null || Boolean.parseBoolean(pcShow.toString());
	}

	// ---- the task

	/** What the task is read by, from the page's custom parameters. */
	protected TashHandleParam getTaskHandleParam(Map<String, Object> customParams) {
		TashHandleParam param = new TashHandleParam();
		param.setType(ApprovalPluginUtil.getTypeFromParams(customParams));
		// A missing or blank id becomes null; a non-numeric text throws NumberFormatException.
		param.setTaskId(toLong(customParams.get("taskId")));
		param.setActivityId(toLong(customParams.get("activityId")));
		Object onlyView = customParams.get("onlyView");
		// onlyView and billExist stay null when absent, apart from false.
		param.setOnlyView(onlyView == null ? null : Boolean.valueOf(onlyView.toString()));
		Object billExist = customParams.get("billExist");
		param.setBillExist(billExist == null ? null : Boolean.valueOf(billExist.toString()));
		param.setPCShow(isPCShow());
		param.setCustomParams(customParams);
		return param;
	}

	/** The task the page shows, read (once) for the current user. */
	protected AgentTaskHandleContext getTaskInfo(TashHandleParam param) {
		// Every call asks the service again and replaces the field with the new context.
		agentTaskHandleContext = getTaskService().setUpAgentTaskHandleContext(param);
		return agentTaskHandleContext;
	}

	private static Long toLong(Object value) {
		if (value == null || value.toString().trim().isEmpty()) {
			return null;
		}
		// Numbers lose any fraction (12.9 gives 12). Text is trimmed first, so " 42 " gives 42.
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
	}

	/** The node of the process (of the running instance when it has one). */
	protected FlowElement getFlowElement(Long processDefinitionId, Long processInstanceId, String activityId) {
		return ProcessDefinitionUtil.getFlowElement(processDefinitionId, processInstanceId, activityId);
	}

	/** The decisions the node offers; none for a node that is not a user task. */
	protected List<DecisionOption> getDecisionOptions(FlowElement flowElement) {
		if (flowElement instanceof UserTask && ((UserTask) flowElement).getDecisionOptions() != null) {
			// Copied, so callers can change the list without touching the node's own decisions.
			return new ArrayList<>(((UserTask) flowElement).getDecisionOptions());
		}
		return new ArrayList<>();
	}

	/**
	 * The next user task nodes the decision leads to, each with its participants, for the current
	 * user's task.
	 */
	protected List<Map<String, Object>> getNextUserTaskNode(String auditType, String auditNumber,
			FlowElement flowElement, String businessKey, Long taskId) {
		// Only user tasks are asked for next nodes; otherwise the service is not called.
		if (!(flowElement instanceof UserTask)) {
			return new ArrayList<>();
		}
		Map<String, Object> ext = new HashMap<>();
		ext.put("auditType", auditType);
		ext.put("auditNumber", auditNumber);
		ext.put("businessKey", businessKey);
		ext.put("taskId", taskId);
		// the service's command takes the node, the bill's key, the task and the variables
		List<Map<String, Object>> nodes = getTaskService().getNextUserTaskNode((UserTask) flowElement, businessKey,
				taskId, ext);
		// Never returns null, so callers can iterate without a check.
		return nodes == null ? new ArrayList<>() : nodes;
	}

	/**
	 * Whether the current user is still a participant of the page's task. With showTip, a user
	 * who is not gets told so.
	 */
	protected boolean canDoOperation(String participantEntity, boolean showTip) {
		String taskId = getPageCache().get("taskId");
		// The text "null" counts as no task; Long.valueOf would throw on it.
		if (WfUtils.isEmpty(taskId) || "null".equals(taskId)) {
			return false;
		}
		QFilter byTask = new QFilter("taskid", "=", Long.valueOf(taskId));
		QFilter byUser = new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId()));
		DynamicObject[] participants = BusinessDataServiceHelper.load(participantEntity, "id",
				new QFilter[] {byTask, byUser});
		// One matching row is enough. Only "id" is loaded because presence is all that is checked.
		boolean can = participants != null && participants.length > 0;
		if (!can && showTip) {
			getView().showTipNotification(ResManager.loadKDString("您已不是该任务的参与人，不能进行此操作。", "ApprovalPageTpl_1",
					"bos-wf-formplugin", new Object[0]));
		}
		return can;
	}

	/**
	 * Completes the task for the current user with the decision and the comment (both also go in
	 * the variables as auditNumber and auditMessage).
	 */
	protected void completeTask(Long taskId, String decisionNumber, String message, Map<String, Object> variables) {
		// The caller's map is changed in place, and auditNumber is always overwritten.
		Map<String, Object> params = variables == null ? new HashMap<>() : variables;
		params.put("auditNumber", decisionNumber);
		// An auditMessage already in the variables wins over the message argument.
		if (!params.containsKey("auditMessage")) {
			params.put("auditMessage", message);
		}
		getTaskService().complete(taskId, Long.valueOf(RequestContext.get().getUserId()), params);
	}

	/** The approval node of the page's task; null when the node is no approval node. */
	protected AuditTask getAuditTaskElements() {
		String defId = getPageCache().get("processDefinitionId");
		String instId = getPageCache().get("processInstanceId");
		String nodeId = getPageCache().get("taskDefinitionKey");
		// The instance id may be missing; the definition and the node id may not.
		if (WfUtils.isEmpty(defId) || WfUtils.isEmpty(nodeId)) {
			return null;
		}
		FlowElement element = getFlowElement(Long.valueOf(defId), WfUtils.isEmpty(instId) ? null : Long.valueOf(instId), nodeId);
		return element instanceof AuditTask ? (AuditTask) element : null;
	}

	/** The text of a next node: its name and, in brackets, the names of its participants. */
	protected String getNextNodeText(Map<String, Object> nextNodeMap, long taskId) {
		FlowElement node = (FlowElement) nextNodeMap.get("nextNode");
		StringBuilder text = new StringBuilder(node == null || node.getName() == null ? "" : node.getName());
		Object users = nextNodeMap.get("users");
		List<Object> ids = new ArrayList<>();
		// Participants count only when given as a DynamicObjectCollection; otherwise no brackets
		// are added.
		if (users instanceof DynamicObjectCollection) {
			for (DynamicObject u : (DynamicObjectCollection) users) {
				ids.add(u.get("id"));
			}
		}
		if (!ids.isEmpty()) {
			List<String> names = new ArrayList<>();
			// Ids with no bos_user row add no name.
			for (DynamicObject u : QueryServiceHelper.query("bos_user", "id,name", new QFilter[] {new QFilter("id", "in", ids)})) {
				names.add(u.getString("name"));
			}
			// Full-width brackets and an ASCII comma: node "Review" with users named A and B gives
			// "Review（A,B）".
			text.append('（').append(String.join(",", names)).append('）');
		}
		return text.toString();
	}

	/**
	 * The caption of the page: the bill's name and number of the task (from the custom
	 * parameters); null when the task is unknown.
	 */
	protected ILocaleString getCaptainForInitial(Map<String, Object> customParams, Boolean isPCShow) {
		Long taskId = toLong(customParams.get("taskId"));
		if (taskId == null) {
			return null;
		}
		TaskInfo task = getTaskService().findTaskByIdAndType(taskId, ApprovalPluginUtil.getTypeFromParams(customParams));
		if (task == null) {
			return null;
		}
		// With no entity number the bill name is "", so the caption is " " followed by the bill
		// number.
		String billName = task.getEntityNumber() == null ? "" : FormMetadataCache.getFormConfig(task.getEntityNumber())
				.getCaption().getLocaleValue();
		// Bill name "Expense" and number "BX-001" give "Expense BX-001"; with no number it is the
		// bill name alone.
		return new LocaleString(task.getBillNo() == null ? billName : billName + " " + task.getBillNo());
	}

	// ---- the page's controls and the bill

	protected void showForm(FormShowParameter parameter) {
		getView().showForm(parameter);
	}

	/**
	 * Adds the node's bill operations (its extension buttons) to the toolbar; a button's key is
	 * "extbtn." and the operation.
	 */
	protected void addExtendBtns(String toolbarKey) {
		AuditTask node = getAuditTaskElements();
		String operations = node == null ? null : node.getOperationStr();
		if (WfUtils.isEmpty(operations)) {
			return;
		}
		List<Map<String, Object>> items = new ArrayList<>();
		String entityNumber = getPageCache().get("entitynumber");
		// For example, "submit, audit" gives the keys extbtn.submit and extbtn.audit; empty parts
		// are skipped.
		for (String op : operations.split(",")) {
			if (op.trim().isEmpty()) {
				continue;
			}
			String name = entityNumber == null ? op : WfUtils.getOperationLocaleName(entityNumber, op).getLocaleValue();
			items.add(getBarItemAp(name, "extbtn." + op.trim(), op.trim()).createControl());
		}
		Toolbar toolbar = getControl(toolbarKey);
		// With no such toolbar, the buttons are dropped without notice.
		if (toolbar != null) {
			toolbar.addControls(items);
		}
	}

	/** Opens the add-sign page of the task; its result comes back under callBackId. */
	protected void showAddSignPage(String callBackId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("wf_addsign");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// Lower-case "taskid" is the name AddSignPlugin reads.
		parameter.setCustomParam("taskid", toLong(getPageCache().get("taskId")));
		parameter.setCloseCallBack(new CloseCallBack(this, callBackId));
		showForm(parameter);
	}

	/** The add-sign page returned: its message is shown, and on success the page closes. */
	protected void getAddSignPageCallBack(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		// A closed page that returns no map (cancel) shows nothing and leaves this page open.
		if (!(returnData instanceof Map)) {
			return;
		}
		Map<?, ?> ret = (Map<?, ?>) returnData;
		// retmsg is preferred; title is the fallback.
		Object msg = ret.get("retmsg") != null ? ret.get("retmsg") : ret.get("title");
		// Only a success whose text is "false" counts as failure. A missing success closes the
		// page as handled.
		if ("false".equals(String.valueOf(ret.get("success")))) {
			getView().showErrorNotification(msg == null ? "" : msg.toString());
		} else {
			showClosePage(msg == null ? null : msg.toString());
		}
	}

	/** Closes the page without handling the task (the exit button); a message, when given, is shown. */
	protected void showClosePageNormal(String message) {
		if (WfUtils.isNotEmpty(message)) {
			getView().showTipNotification(message);
		}
		getView().close();
	}


	/** A toolbar item: its caption, key and the operation it runs. */
	protected BarItemAp getBarItemAp(String name, String key, String operationKey) {
		BarItemAp itemAp = new BarItemAp();
		itemAp.setId(key);
		itemAp.setKey(key);
		itemAp.setName(new LocaleString(name));
		itemAp.setOperationKey(operationKey);
		return itemAp;
	}

	/** The show parameter of the task's bill, embedded in the page under the bill page id. */
	protected FormShowParameter getEmbeddedPageParameter() {
		FormShowParameter parameter = new FormShowParameter();
		String formKey = getPageCache().get("formKey");
		// formKey, when set, wins over the bill's entity number.
		parameter.setFormId(WfUtils.isNotEmpty(formKey) ? formKey : getPageCache().get("entitynumber"));
		// the pages' getBillPageId only reads the cache, so the embedded bill's page id is made and kept here
		String pageId = ApprovalPluginUtil.getBillPageId();
		// Each call makes a new id and replaces the cached one, so later lookups find only the
		// last embedded bill.
		getPageCache().put("billPageId", pageId);
		parameter.setPageId(pageId);
		// The bill is opened by the task's business key.
		parameter.setCustomParam("pkId", getPageCache().get("businesskey"));
		return parameter;
	}

	/**
	 * Runs an operation (from an extension button) on the embedded bill; a failed result is shown.
	 */
	protected void invokeBillOperationForExtenBtns(String operation, String billPageId, Map<String, Object> params) {
		IFormView billView = getView().getView(billPageId);
		if (billView == null) {
			getView().showErrorNotification(ResManager.loadKDString("单据页面不存在，请刷新后重试。", "ApprovalPageTpl_2",
					"bos-wf-formplugin", new Object[0]));
			return;
		}
		if (params != null) {
			// The params overwrite same-named custom params of the bill and stay there after the
			// operation.
			billView.getFormShowParameter().getCustomParams().putAll(params);
		}
		OperationResult result = billView.invokeOperation(operation);
		// A null result is treated as success.
		if (result != null && !result.isSuccess()) {
			dealWithException(new IllegalStateException(result.getMessage()), operation);
		} else {
			getView().sendFormAction(billView);
		}
	}

	/** Shows what went wrong (for an operation, its name leads the message) and logs it. */
	protected void dealWithException(Exception e, String operation) {
		logger.error(WfUtils.getExceptionStacktrace(e));
		// With no message, the class name is shown instead, e.g. "NullPointerException".
		String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
		// For example, operation "audit" gives "audit: " followed by the message.
		getView().showErrorNotification(WfUtils.isEmpty(operation) ? msg : operation + ": " + msg);
	}

	/** Closes the page after a handled task; a message, when given, is shown first. */
	protected void showClosePage(String message) {
		if (WfUtils.isNotEmpty(message)) {
			getView().showSuccessNotification(message);
		}
		// Closed through ApprovalPluginUtil, unlike showClosePageNormal, which closes the view
		// directly.
		ApprovalPluginUtil.showAfterClosePage(getView());
	}
}
