/*
 * Lists, adds and runs the signed-in user's to-do rules. afterCreateNewData rebuilds the entry
 * grid from the user's rules outside folders, and adding a rule calls it again so the grid shows
 * the new one. The condition field is filled through closedCallBack from the value expression
 * dialog. saveRule is shared with the folder editor: it writes a rule whose single operation moves
 * to-dos into a folder, and ownerFolderId decides which folder, if any, owns the rule.
 */
package kd.bos.workflow.taskcenter.plugin.rule;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityImpl;
import kd.bos.workflow.engine.task.center.operation.OperationKeys;

/**
 * The task rule list: the signed-in user's rules outside folders, each moving the to-dos that meet its condition
 * into a folder. A rule is made from the condition (picked with the value expression dialog) and the folder; the
 * listed rules run on the user's to-dos when executed.
 */
public class TaskRuleListPlugin extends AbstractWorkflowPlugin {

	private static final String CONDITION = "condition";
	private static final String FOLDER = "folder";
	private static final String ENTRY = "ruleentry";
	private static final String BTNEXPRESSION = "btnexpression";
	private static final String BTNADD = "btnadd";
	private static final String BTNEXECUTE = "btnexecute";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTNEXPRESSION, BTNADD, BTNEXECUTE);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The grid is emptied first because this method also runs after each add; without that,
		// the earlier rows would be listed twice.
		getModel().deleteEntryData(ENTRY);
		for (TaskCenterRuleEntity rule : getTaskService().getNoFolderTaskCenterRulesByUserId(RequestContext.get().getCurrUserId())) {
			int row = getModel().createNewEntryRow(ENTRY);
			getModel().setValue("ruleid", rule.getId(), row);
			getModel().setValue("rulecondition", rule.getCondition(), row);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (BTNEXPRESSION.equals(key)) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("wf_valexpression");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			// The current condition is passed in so the dialog opens on it, and the answer comes
			// back under the BTNEXPRESSION action id.
			parameter.setCustomParam(WfValExpressionPlugin.SHOW_EXPRESSION, getModel().getValue(CONDITION));
			parameter.setCloseCallBack(new CloseCallBack(this, BTNEXPRESSION));
			getView().showForm(parameter);
		} else if (BTNADD.equals(key)) {
			DynamicObject folder = (DynamicObject) getModel().getValue(FOLDER);
			if (folder == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择文件夹。", "TaskRuleListPlugin_1", "bos-wf-formplugin", new Object[0]));
				return;
			}
			// Owner folder 0 marks the rule as one of the list's own rules, so the reload below
			// includes it.
			saveRule(getRepositoryService(), null, (String) getModel().getValue(CONDITION), (Long) folder.getPkValue(), 0L);
			// Reloads the grid by running the page set-up again, with the click event passed as
			// its event argument.
			afterCreateNewData(evt);
		} else if (BTNEXECUTE.equals(key)) {
			for (DynamicObject row : getModel().getEntryEntity(ENTRY)) {
				// Each listed rule runs separately for the signed-in user, in grid order;
				// afterwards the parent receives true and the list closes.
				getTaskService().executeTaskRule(RequestContext.get().getCurrUserId(), row.getLong("ruleid"), false);
			}
			getView().returnDataToParent(Boolean.TRUE);
			getView().close();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Only a Map answer from the expression dialog is used; closing the dialog without one
		// leaves the condition as it was.
		if (BTNEXPRESSION.equals(e.getActionId()) && e.getReturnData() instanceof Map) {
			getModel().setValue(CONDITION, ((Map<?, ?>) e.getReturnData()).get(WfValExpressionPlugin.SHOW_EXPRESSION));
		}
	}

	/**
	 * Saves the signed-in user's rule (a new one when none is given) that moves the to-dos meeting the condition
	 * into the folder; ownerFolderId is the folder the rule belongs to, 0 for a rule of the rule list.
	 */
	public static TaskCenterRuleEntity saveRule(RepositoryService repository, TaskCenterRuleEntity rule, String condition, Long folderId,
			Long ownerFolderId) {
		// When an existing rule is passed, it is updated in place: its condition and operations
		// are replaced, not merged.
		TaskCenterRuleEntity saved = rule == null ? new TaskCenterRuleEntityImpl() : rule;
		saved.setCondition(condition);
		// The operation's params hold a JSON string rather than a nested map. For folder 123, that
		// string is a one-entry object mapping OperationKeys.MOVETOFOLDER_PERATION to the text
		// "123".
		Map<String, Object> params = Collections.singletonMap("params",
				SerializationUtils.toJsonString(Collections.singletonMap(OperationKeys.MOVETOFOLDER_PERATION, String.valueOf(folderId))));
		Map<String, Object> operation = new HashMap<>();
		operation.put("number", OperationKeys.MOVETOFOLDER_PERATION);
		operation.put("params", params);
		// operations becomes a JSON array holding only this operation, so any other operation the
		// rule had is dropped.
		saved.setOperations(SerializationUtils.toJsonString(Collections.singletonList(operation)));
		// The rule's owner is set to the signed-in user, even when an existing rule is passed in.
		saved.getDynamicObject().set("userid", RequestContext.get().getCurrUserId());
		saved.getDynamicObject().set("folderid", ownerFolderId);
		repository.saveOrUpdateEntity(saved);
		return saved;
	}
}
