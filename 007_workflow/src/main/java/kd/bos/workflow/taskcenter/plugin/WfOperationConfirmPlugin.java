/*
 * Asks whether applying a task rule to many tasks should run in the background and forwards the
 * answer to the task service. btnyes calls executeTaskRule with true and btnno with false, each
 * with the caller's userId and ruleId, and the dialog then closes.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

/**
 * 规则执行确认弹框
 */

public class WfOperationConfirmPlugin extends AbstractWorkflowPlugin{
	@Override
	public void initialize() {
		super.initialize();
		addClickListeners(new String[] {"btnyes", "btnno"});
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		getModel().setValue("text", ResManager.loadKDString("当前需要应用规则的任务较多，是否需要后台运行？", "WfOperationConfirmPlugin_2", "bos-wf-formplugin", new Object[0]));		
	}
	
	@Override
	public void click(EventObject evt) {
		// Keys are lower-cased first, and a missing userId or ruleId shows a tip and stops before
		// any service call.
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		Long ruleId = (Long)getView().getFormShowParameter().getCustomParam("ruleId");
		Object userIdObj = getView().getFormShowParameter().getCustomParam("userId");
		if (!WfUtils.isNotEmpty(userIdObj) || !WfUtils.isNotEmpty(ruleId)) {
			this.getView().showTipNotification(ResManager.loadKDString("页面单开参数出入错误", "WfOperationConfirmPlugin_1", "bos-wf-formplugin", new Object[0]), 3000);
			return;
		}
		// userId may arrive as a number or as text, so it is parsed from its string form; a
		// non-numeric value throws NumberFormatException.
		Long userId = Long.valueOf(String.valueOf(userIdObj));
		
		switch (key) {
		case "btnyes":
			getTaskService().executeTaskRule(userId, ruleId, true);
			getView().close();
			break;
			
		case "btnno":
			getTaskService().executeTaskRule(userId, ruleId, false);
			getView().close();
			break;
	
		default:
			break;
		}
	}
	
}
