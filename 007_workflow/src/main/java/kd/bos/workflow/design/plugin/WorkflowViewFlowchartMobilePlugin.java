/*
 * Builds flowchart init data for the mobile viewer. It takes the process instance id from
 * procInstId or, when that parameter is absent, looks it up from billId through the runtime
 * service. When no instance is found, when no node data exists or when loading fails, it shows a
 * message and returns null.
 */
package kd.bos.workflow.design.plugin;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;

/**
 * 该类只用于移动端查看流程图，不是PC端查看流程图！
 */
public class WorkflowViewFlowchartMobilePlugin extends AbstractWorkflowPlugin implements IWorkflowDesigner {

	private Log log = LogFactory.getLog(getClass());

	@Override
	public Map<String, Object> getDesignerInitData(Map<String, Object> params) {
		Object id = params.get("procInstId");
		Long procInstId = null;
		// procInstId takes precedence, and billId is consulted only when procInstId is missing.
		if (id == null) {
			// 未传流程实例ID时，使用单据ID来查询流程实例ID
			id = params.get("billId");
			if (WfUtils.isNotEmptyString(id)) {
				procInstId = this.getRuntimeService().getProcInstIdByBusKey(id.toString());
			}
		} else {
			procInstId = Long.valueOf(id.toString());
		}
		// This check also catches a missing or empty billId, since procInstId then stays null.
		if (WfUtils.isEmpty(procInstId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("该单据不在流程中!", "WorkflowViewFlowchartMobilePlugin_1", "bos-wf-formplugin"));
			return null;
		}

		Map<String, Object> data = null;
		try {
			data = ViewFlowchartUtil.getFlowchartInitData(procInstId);
			if (data == null || data.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("该单据所在流程没有节点流转信息!",
						"WorkflowViewFlowchartMobilePlugin_2", "bos-wf-formplugin"));
				return null;
			}
		} catch (Exception e) {
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("查看流程图出错：%s", "WorkflowViewFlowchartMobilePlugin_3",
							"bos-wf-formplugin"), e.getMessage()));
			this.log.error(WfUtils.getExceptionStacktrace(e));
		}

		return data;
	}
}
