/*
 * Customises a mobile approval page: it hides the default approval button, puts its own submit
 * button in its place and adds an approval-comment field. Clicking the custom button calls the
 * template's submitTask. The verifiedBasalCanSubmit override runs the base checks first and then
 * requires a non-empty comment of at most 2000 characters. Only when all checks pass does it put
 * the comment into the variables map under "auditMessage". When a task that is already handled is
 * shown, the stored comment is loaded into the field and the custom button is hidden.
 */
package kd.bos.workflow.taskcenter.plugin.custom;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.taskcenter.plugin.udlayout.entity.AfterCreatNewDataForApprovalCustomEvent;

/**
 * 移动端CRM审批示例
 */
public class MCenterCRMApprovalPagePlugin extends MCenterCustomApprovalPageTpl {

	private static final String BTN_SUBMIT_CRM = "btnsubmit_crm";

	private static final String AUDITMESSAGE_CRM = "auditMessage_crm";

	@Override
	public void initialize() {
		super.initialize();
		// Without this registration, click() never receives events from the custom submit button.
		addClickListeners(new String[] { BTN_SUBMIT_CRM });
	}

	@Override
	public void initApprovaPageControl() {
		super.initApprovaPageControl();
		// 隐藏默认的审批按钮
		getView().setVisible(Boolean.FALSE, new String[] { "btn_approval" });
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// Only the custom submit key triggers submission; other keys are not forwarded to
		// super.click.
		if (BTN_SUBMIT_CRM.equals(key)) {
			super.submitTask();
		}
	}

	@Override
	public void afterCreatNewDataForApprovalCustomEvent(AfterCreatNewDataForApprovalCustomEvent e) {
		// 无需额外处理
		System.out.println();
	}

	@Override
	public void loadHandledPage() {
		super.loadHandledPage();
		// Reads history comments whose taskid equals the current task id from wf_hicomment; if
		// none exist the field keeps its loaded value.
		TaskInfo taskInfo = agentTaskHandleContext.getTask();
		Long taskId = taskInfo.getId();
		QFilter[] filters = new QFilter[] { new QFilter("taskid", "=", taskId) };
		DynamicObject[] comments = BusinessDataServiceHelper.load("wf_hicomment", "id, taskid, message", filters);
		if (comments != null && comments.length > 0) {
			// When several comments share the task id, only the first returned by load is shown.
			DynamicObject comment = comments[0];
			getModel().setValue(AUDITMESSAGE_CRM, comment.getLocaleString("message").getLocaleValue());
		}
		getView().setVisible(Boolean.FALSE, new String[] { BTN_SUBMIT_CRM });
	}

	@Override
	public Boolean verifiedBasalCanSubmit(Map<String, Object> variables) {
		// A base failure returns at once, so none of the tips below are shown.
		boolean verifiedResult = super.verifiedBasalCanSubmit(variables);
		if (!verifiedResult) {
			return verifiedResult;
		}
		Object am = getModel().getValue(AUDITMESSAGE_CRM);
		if (am == null) {
			getView().showTipNotification(ResManager.loadKDString("请填写审批意见。", "MCenterCRMApprovalPagePlugin_1",
					"bos-wf-formplugin", new Object[0]));
			return Boolean.FALSE;
		}
		// The model field is expected to hold an ILocaleString; the null case is handled just
		// above.
		ILocaleString auditMessage = (ILocaleString) am;
		if (WfUtils.isEmpty(auditMessage)) {
			getView().showTipNotification(ResManager.loadKDString("请填写审批意见。", "MCenterCRMApprovalPagePlugin_1",
					"bos-wf-formplugin", new Object[0]));
			return Boolean.FALSE;
		}
		String aMessage = auditMessage.getLocaleValue();
		// The limit counts only the current-locale text, so 2000 characters pass and 2001 are
		// rejected.
		if (!WfUtils.isEmpty(aMessage) && aMessage.length() > 2000) {
			getView()
					.showTipNotification(ResManager.loadKDString(
							"您输入的意见超过上限2000字符，请修改.", "MCenterCRMApprovalPagePlugin_2",
							"bos-wf-formplugin", new Object[0]));
			return Boolean.FALSE;
		}
		// The whole locale string goes into variables, and only after every check has passed.
		variables.put("auditMessage", auditMessage);
		return Boolean.TRUE;
	}

}
