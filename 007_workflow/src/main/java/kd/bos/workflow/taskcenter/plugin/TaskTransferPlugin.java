/*
 * Transfers the passed-in to-dos to one chosen user. OK requires a user and converts every entry
 * of the "taskIds" list parameter to Long. It then returns whatever tasksTransfer answers straight
 * to the caller and closes. Cancel closes with no data.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;

/**
 * The to-do transfer dialog: the current user's tasks passed in ("taskIds") go to the chosen user; the
 * engine's answer (title, details) goes back to the caller.
 */
public class TaskTransferPlugin extends AbstractWorkflowPlugin {

	private static final String BTNOK = "btnok";
	private static final String BTNCANCEL = "btncancel";
	private static final String TRANSFERUSER = "transferuser";
	private static final String TRANSFERMSG = "transfermsg";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTNOK, BTNCANCEL);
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
		DynamicObject user = (DynamicObject) getModel().getValue(TRANSFERUSER);
		if (user == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择人员！", "TaskTransferPlugin_1", "bos-wf-formplugin", new Object[0]));
			return;
		}
		List<Long> taskIds = new ArrayList<>();
		// taskIds must be a List; each element goes through toString, so both a number and a
		// numeric string work, e.g. "1001" becomes 1001L.
		for (Object id : (List<?>) getView().getFormShowParameter().getCustomParam("taskIds")) {
			taskIds.add(Long.valueOf(id.toString()));
		}
		// The message goes as an ILocaleString, followed by Boolean.FALSE and null; the answer is
		// passed on unchecked.
		getView().returnDataToParent(getTaskService().tasksTransfer(taskIds, (Long) user.getPkValue(),
				(ILocaleString) getModel().getValue(TRANSFERMSG), Boolean.FALSE, null));
		getView().close();
	}
}
