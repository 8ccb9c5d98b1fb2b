package kd.bos.workflow.design.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * Configure panel of user task nodes: the panel itself shows the node's decisions (or
 * operation); its basic information and node control pages open in the panel's two tab
 * containers. Subclasses for other task kinds name their own pages.
 */
public class WorkflowUsertaskPropConfPlugin extends AbstractWorkflowConfigurePlugin {

	/** The field that shows the node's decisions (or operation). */
	protected static final String FIELD_DECISION = "decision";

	/** The tab container of the basic information page. */
	protected static final String CONTAINER_BASICINFO = "basicinfopanel";

	/** The tab container of the node control page. */
	protected static final String CONTAINER_NODECONTROL = "nodecontrolpanel";

	@Override
	public void afterCreateNewData(EventObject e) {
		// Without a stencil type there is no panel to build. Returning here also skips beginInit
		// and initComplete.
		if (stencilType == null) {
			return;
		}
		// Any failure is shown to the user as an error naming the node, so the panel still opens.
		try {
			beginInit();
			super.afterCreateNewData(e);
			JSONObject properties = getCellProperties();
			if (properties != null) {
				// When the cell has no properties, the decision field keeps its empty value.
				getModel().setValue(FIELD_DECISION, getOperationOrDecision(properties));
			}
			showFormInTabContainer(getBasicInfoFormId(), CONTAINER_BASICINFO);
			showFormInTabContainer(getNodeControlFormId(), CONTAINER_NODECONTROL);
		} catch (Exception ex) {
			showErrorMessage(String.format(ResManager.loadKDString("节点[%s]属性配置界面初始化失败！",
					"WorkflowUsertaskPropConfPlugin_1", "bos-wf-formplugin", new Object[0]), itemId), ex);
		} finally {
			// initComplete runs in finally, so the init phase ends even when building the panel
			// fails.
			initComplete(WorkflowUsertaskPropConfPlugin.class);
		}
	}

	/** What the decision field shows: the names of the node's decisions, as "{A,B}". */
	@SuppressWarnings("unchecked")
	protected String getOperationOrDecision(JSONObject properties) {
		// A missing list, or an empty one, gives null, so the field stays empty.
		Object options = DesignerModelUtil.getProperty(properties, "decisionOptions");
		if (!(options instanceof List) || ((List<?>) options).isEmpty()) {
			return null;
		}
		StringBuilder names = new StringBuilder("{");
		for (Object option : (List<Object>) options) {
			// Entries that are not maps, or have no name, are skipped. For example,
			// [{name:"Agree"},{id:"x"},{name:"Reject"}] gives "{Agree,Reject}".
			if (option instanceof Map && WfUtils.isNotEmpty(((Map<String, Object>) option).get("name"))) {
				names.append(((Map<String, Object>) option).get("name")).append(',');
			}
		}
		// Only "{" is present when no entry had a name, so the result is null rather than "{}".
		if (names.length() == 1) {
			return null;
		}
		// This drops the trailing comma left by the loop.
		names.setLength(names.length() - 1);
		return names.append('}').toString();
	}

	/** The basic information page of the node. */
	protected String getBasicInfoFormId() {
		return "wf_usertask_basicinfo";
	}

	/** The node control page of the node. */
	protected String getNodeControlFormId() {
		return "wf_usertask_nodecontrol";
	}
}
