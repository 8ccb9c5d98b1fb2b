/*
 * Asks whether moving many pending tasks into a folder should run in the background, then forwards
 * the answer to the task service. Both buttons pass the caller's userId and folderId to
 * executeFodler, with true for OK and false for Cancel, and then close the dialog.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

/**
 * 是否需要后台执行-移动到文件夹的二次确认界面
 */

public class WfAddToFoldConfirmPlugin extends AbstractWorkflowPlugin {

	private static final String BTN_OK = "btnok";
	private static final String BTN_CANCLE = "btncancel";
	private static final String TEXTFIELD = "textfield";
	
	@Override
	public void initialize() {
		super.initialize();
		addClickListeners(new String[] {BTN_OK, BTN_CANCLE });
	}
	
	 @Override
	public void afterCreateNewData(EventObject e) {
		 super.afterCreateNewData(e);
		getView().getModel().setValue(TEXTFIELD, ResManager.loadKDString("当前需要移动的待办任务较多，是否需要后台运行?", "WfAddToFoldConfirmPlugin_2", "bos-wf-formplugin", new Object[0]));
	 }
	 
	 @Override
	public void click(EventObject evt) {
		 // The key is lower-cased before it is matched against the lower-case button keys; the
		 // parameter check below runs for any clicked control.
		 String key = ((Control) evt.getSource()).getKey().toLowerCase();
		 Long folderId = (Long)getView().getFormShowParameter().getCustomParam("folderId");
		 Object userIdObj = getView().getFormShowParameter().getCustomParam("userId");
		 // If either parameter is missing, a tip is shown and no service call is made.
		 if (!WfUtils.isNotEmpty(userIdObj)  || !WfUtils.isNotEmpty(folderId)) {
			 this.getView().showTipNotification(ResManager.loadKDString("页面打开出错！", "WfAddToFoldConfirmPlugin_1", "bos-wf-formplugin", new Object[0]), 3000);
			 return;
		 }
		 // userId may arrive as a number or a string, so it is converted through its text form.
		 Long userId = Long.valueOf(String.valueOf(userIdObj));
		 // Unknown keys fall through to default and leave the dialog open.
		 switch (key) {
			case BTN_OK:
				getTaskService().executeFodler(userId, folderId, true);
				getView().close();
				break;
				
			case BTN_CANCLE:
				getTaskService().executeFodler(userId, folderId, false);
				getView().close();
				break;
			default:
				break;
		}
	}
}
