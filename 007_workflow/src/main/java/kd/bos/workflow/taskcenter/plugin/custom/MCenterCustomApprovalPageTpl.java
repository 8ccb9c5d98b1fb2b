package kd.bos.workflow.taskcenter.plugin.custom;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.management.plugin.ApprovalPageTpl;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;

/**
 * Base of custom approval pages of the message center (mobile). It reads the task, then shows
 * either the approval controls or the handled page; submitting completes the task with the
 * node's first decision and what the subclass adds to the variables.
 */
public class MCenterCustomApprovalPageTpl extends ApprovalPageTpl {

	/** The approval button the template shows for a task to handle. */
	protected static final String BTN_APPROVAL = "btn_approval";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// agentTaskHandleContext is read right after this call. If it or its task is null, the
		// page only shows a tip and hides the approval button.
		getTaskInfo(getTaskHandleParam(customParams));
		TaskInfo task = agentTaskHandleContext == null ? null : agentTaskHandleContext.getTask();
		if (task == null) {
			getView().showTipNotification(ResManager.loadKDString("任务不存在，可能已被处理。", "MCenterCustomApprovalPageTpl_1",
					"bos-wf-formplugin", new Object[0]));
			getView().setVisible(Boolean.FALSE, BTN_APPROVAL);
			return;
		}
		// The ids are cached as strings so submitTask can rebuild the node on a later request
		// without reading the task again. It parses them back with Long.valueOf.
		getPageCache().put("taskId", String.valueOf(task.getId()));
		getPageCache().put("businesskey", task.getBusinessKey());
		getPageCache().put("processInstanceId", String.valueOf(task.getProcessInstanceId()));
		getPageCache().put("processDefinitionId", String.valueOf(task.getProcessDefinitionId()));
		getPageCache().put("taskDefinitionKey", task.getTaskDefinitionKey());
		// A handled task and a user who is no longer a participant both get the read-only page.
		// The custom event then never fires.
		if ("handled".equals(customParams.get("type")) || !canDoOperation("wf_participant", false)) {
			loadHandledPage();
			return;
		}
		initApprovaPageControl();
		FlowElement element = getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(),
				task.getTaskDefinitionKey());
		// Fired only for a task to approve, after its controls are shown. Listeners get the
		// context, the node's decisions and the node.
		AfterCreatNewDataForApprovalCustomEvent args = new AfterCreatNewDataForApprovalCustomEvent(getView(),
				"keyForAfterCreatNewData", "afterCreatNewDataForApprovalCustomEvent", null, agentTaskHandleContext,
				getDecisionOptions(element), element);
		FormViewPluginProxy proxy = getView().getService(FormViewPluginProxy.class);
		proxy.fireCustomEvent(args);
	}

	/** Shows the controls of a task to approve. */
	public void initApprovaPageControl() {
		getView().setVisible(Boolean.TRUE, BTN_APPROVAL);
	}

	/** Shows the page of a handled task: nothing can be submitted. */
	public void loadHandledPage() {
		getView().setVisible(Boolean.FALSE, BTN_APPROVAL);
	}

	/**
	 * The checks every submit must pass: the task is known and the user is still its participant.
	 * A subclass adds its own checks and variables.
	 */
	public Boolean verifiedBasalCanSubmit(Map<String, Object> variables) {
		// Without a cached taskId the task was never found, so nothing can be submitted.
		if (WfUtils.isEmpty(getPageCache().get("taskId"))) {
			getView().showTipNotification(ResManager.loadKDString("任务不存在，可能已被处理。", "MCenterCustomApprovalPageTpl_1",
					"bos-wf-formplugin", new Object[0]));
			return Boolean.FALSE;
		}
		return canDoOperation("wf_participant", true);
	}

	/** Completes the task with the node's first decision, when the checks pass; then closes. */
	public void submitTask() {
		Map<String, Object> variables = new HashMap<>();
		// The same map goes to the checks so a subclass can fill it. Any answer other than TRUE,
		// including null, stops the submit.
		if (!Boolean.TRUE.equals(verifiedBasalCanSubmit(variables))) {
			return;
		}
		Long taskId = Long.valueOf(getPageCache().get("taskId"));
		FlowElement element = getFlowElement(Long.valueOf(getPageCache().get("processDefinitionId")),
				Long.valueOf(getPageCache().get("processInstanceId")), getPageCache().get("taskDefinitionKey"));
		List<DecisionOption> decisions = getDecisionOptions(element);
		// The first decision is always used. A node with no decisions completes with a null
		// decision.
		String decision = decisions.isEmpty() ? null : decisions.get(0).getNumber();
		// A subclass supplies the message as the "auditMessage" variable; it is passed in its
		// string form.
		Object message = variables.get("auditMessage");
		try {
			completeTask(taskId, decision, message == null ? null : message.toString(), variables);
			showClosePage(ResManager.loadKDString("提交成功。", "MCenterCustomApprovalPageTpl_2", "bos-wf-formplugin",
					new Object[0]));
		} catch (Exception e) {
			// Any failure goes to dealWithException, and the close page is not shown.
			dealWithException(e, null);
		}
	}
}
