package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.workflow.engine.impl.ServiceImpl;
import kd.bos.workflow.engine.impl.cmd.management.WorkflowRoleResetApproverCmd;

/**
 * The reset-approver dialog (wf_resetapprover) of the role list, opened with "rowIds" and
 * "isSelectedRows": OK puts the new approver in place of the original one in those roles (every
 * role when none is selected) and returns "OK".
 */
public class WorkflowResetApproverPlugin extends AbstractWorkflowPlugin {

	/**
	 * The field keys of the dialog and its OK button. Only the OK button gets a click listener.
	 */
	private static final String ORIGINAL = "originalapprover";
	private static final String APPROVER = "approver";
	private static final String BTN_OK = "btnok";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTN_OK);
	}

	@Override
	public void click(EventObject evt) {
		// Clicks on any other control are ignored.
		if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
			return;
		}
		DynamicObject original = (DynamicObject) getModel().getValue(ORIGINAL);
		DynamicObject approver = (DynamicObject) getModel().getValue(APPROVER);
		// Both approvers are required. Without either one, the dialog stays open and nothing is
		// sent.
		if (original == null || approver == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择原审批人和新审批人。", "WorkflowResetApproverPlugin_1", "bos-wf-formplugin"));
			return;
		}
		// The list page passes these parameters. When "isSelectedRows" is missing, it counts as
		// false.
		List<Long> rowIds = getView().getFormShowParameter().getCustomParam("rowIds");
		Boolean selected = getView().getFormShowParameter().getCustomParam("isSelectedRows");
		// The command's result text is what the parent page receives.
		String result = ((ServiceImpl) getRepositoryService()).getCommandExecutor()
				.execute(new WorkflowRoleResetApproverCmd(original, approver, rowIds, Boolean.TRUE.equals(selected)));
		getView().returnDataToParent(result);
		getView().close();
	}
}
