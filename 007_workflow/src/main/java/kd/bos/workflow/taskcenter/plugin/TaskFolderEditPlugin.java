/*
 * Creates or edits a to-do folder together with its single rule. getFolder resolves the folder
 * from the JSON "folderValue" parameter each time it is called, and getRule follows the folder's
 * taskcenterruleid to its rule. Saving follows a fixed order: save the folder, save the rule built
 * from the folder id, store the rule id on the folder and save it again, then clear the folder's
 * data and run it for the user. The folder id goes back to the parent.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.taskcenter.plugin.rule.TaskRuleListPlugin;

/**
 * The task folder editor: a new folder of the signed-in user ("folderValue" empty) or the folder passed in, with
 * its name and the condition of its rule; on saving, the user's to-dos that meet the condition are put into it.
 */
public class TaskFolderEditPlugin extends AbstractWorkflowPlugin {

	private static final String NAME = "name";
	private static final String CONDITION = "condition";
	private static final String BTNOK = "btnok";
	private static final String BTNCANCEL = "btncancel";
	private static final String NAVIGATION = "wf_tasknavigation";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTNOK, BTNCANCEL);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		TaskCenterNavigationEntity folder = getFolder();
		if (folder != null) {
			getModel().setValue(NAME, folder.getName());
			TaskCenterRuleEntity rule = getRule(folder);
			// A folder with no rule shows an empty condition.
			getModel().setValue(CONDITION, rule == null ? null : rule.getCondition());
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (BTNCANCEL.equals(key)) {
			getView().close();
			return;
		}
		if (!BTNOK.equals(key)) {
			return;
		}
		ILocaleString name = (ILocaleString) getModel().getValue(NAME);
		// A null name and a name with an empty value in the current language are both refused
		// before anything is written.
		if (name == null || WfUtils.isEmpty(name.getLocaleValue())) {
			getView().showTipNotification(ResManager.loadKDString("请输入文件夹名称。", "TaskFolderEditPlugin_1", "bos-wf-formplugin", new Object[0]));
			return;
		}
		Long userId = RequestContext.get().getCurrUserId();
		TaskCenterNavigationEntity folder = getFolder();
		if (folder == null) {
			folder = new TaskCenterNavigationEntityImpl();
			// A new folder is top-level (parent 0) and owned by the signed-in user; an edited
			// folder keeps its parent and owner.
			folder.setParentid(0L);
			folder.getDynamicObject().set("userId", userId);
		}
		folder.setName(name);
		// The folder is saved before the rule because the rule is built from folder.getId(), used
		// both as the folder the to-dos move into and as the folder owning the rule.
		getRepositoryService().saveOrUpdateEntity(folder);
		// getRule hands over the folder's existing rule when there is one, so an edit updates that
		// rule in place instead of saving a second one.
		TaskCenterRuleEntity rule = TaskRuleListPlugin.saveRule(getRepositoryService(), getRule(folder), (String) getModel().getValue(CONDITION),
				folder.getId(), folder.getId());
		folder.getDynamicObject().set("taskcenterruleid", rule.getId());
		// A second save stores the rule id on the folder.
		getRepositoryService().saveOrUpdateEntity(folder);
		// The folder's data is cleared before executeFodler runs for the signed-in user with false
		// as its last flag.
		getTaskService().clearFolderData(String.valueOf(folder.getId()));
		getTaskService().executeFodler(userId, folder.getId(), false);
		getView().returnDataToParent(folder.getId());
		getView().close();
	}

	/** The folder passed in (its data as the navigation gives it), or null for a new one. */
	private TaskCenterNavigationEntity getFolder() {
		String value = (String) getView().getFormShowParameter().getCustomParam("folderValue");
		if (WfUtils.isEmpty(value)) {
			return null;
		}
		// folderValue is a JSON object of which only id is used; String.valueOf lets Long.valueOf
		// accept the id whatever numeric or string type the JSON gives it.
		Object id = SerializationUtils.fromJsonString(value, Map.class).get("id");
		return getRepositoryService().findEntityById(Long.valueOf(String.valueOf(id)), NAVIGATION);
	}

	private TaskCenterRuleEntity getRule(TaskCenterNavigationEntity folder) {
		Object ruleId = folder.getDynamicObject().get("taskcenterruleid");
		// A rule id that WfUtils.isEmpty treats as empty means no rule; any other value is cast to
		// Long.
		return WfUtils.isEmpty(ruleId) ? null : getRepositoryService().findEntityById((Long) ruleId, "wf_taskcenterrule");
	}
}
