/*
 * Initializes broadcast-task event pages by running the shared event setup, showing the controls
 * that fit the stored event type, and hiding the entity name field. Errors are reported, and
 * initComplete always runs.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.workflow.design.util.DesignerModelUtil;

/**
 *  事件页面跟模型(图纸)的交互，采用JSOn对象及原有字段，数据均保存在JSON对象中
 */
public class WorkflowBroadcastTaskConfigurePlugin extends AbstractWorkflowEventConfigurePlugin {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// Returns without any setup when stencilType is null.
		if (stencilType == null) {
			return;
		}
		try {
			beginInit();
			super.afterCreateNewData(e);
			JSONObject properties = getCellProperties();
			initEventControlVisible(DesignerModelUtil.getProperty(properties, "eventType"));
			getView().setVisible(Boolean.FALSE, new String[] { "entityname" });
		} catch (Exception ex) {
			showInitErrorMessage(ex);
		} finally {
			initComplete(WorkflowBroadcastTaskConfigurePlugin.class);
		}
	}

}
