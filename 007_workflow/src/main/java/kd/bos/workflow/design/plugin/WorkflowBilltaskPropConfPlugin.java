/*
 * Configures bill-task nodes on top of the user-task property page. It defaults the bill-summary
 * choices, turns the repeater button on for repeater models other than manual, and renders the
 * decision options as a list of names in braces. Initialization errors are shown against the node
 * id, and initComplete runs in every case.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.workflow.design.util.BillSummaryUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BillSummaryType;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

public class WorkflowBilltaskPropConfPlugin extends WorkflowUsertaskPropConfPlugin {
	
	// 审结后流转到按钮
	private static final String DECISION_OPTIONS = "decisionOptions";
	private static final String REPEATERBTN = "repeaterbtn";

	
	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			super.afterCreateNewData(e);

			JSONObject properties = getCellProperties();

			initBizFlowProperties(properties);
		} catch (Exception ex) {
			// Any exception from the base setup or the bill-summary setup is shown as a message
			// naming the node and is not rethrown. The finally block still marks initialization
			// complete.
			showErrorMessage(String.format(ResManager.loadKDString("节点[%s]属性配置界面初始化失败！",
					"WorkflowAudittaskPropConfPlugin_1", "bos-wf-formplugin", new Object[0]), itemId),
					ex);
		} finally {
			initComplete(WorkflowBilltaskPropConfPlugin.class);
		}
	}

	private void initBizFlowProperties(JSONObject properties) {
		String entityNumber = properties.getString("entityNumber");
		// Without a bound entity no summaries can be listed, so both summaries stay unset.
		if (WfUtils.isEmpty(entityNumber)) {
			return;
		}
		//浮动层单据摘要
		String processingPageValue = (String) DesignerModelUtil.getProperty(properties, "floatlayerbillsummary");
		List<ComboItem> floatLayercomboItems = BillSummaryUtil.getBillSummaryComboItems(entityNumber,BillSummaryType.floatlayerSummary.name());
		// A stored value is replaced only when it is empty and items exist, and the first item
		// becomes the default. The business-flow summary below follows the same rule but also
		// passes the entity id.
		if (WfUtils.isEmpty(processingPageValue) && CollectionUtil.isNotEmpty(floatLayercomboItems)) {
			setProperty(properties, FLOATLAYERBILLSUMMARY, floatLayercomboItems.get(0).getValue());
		}
		//业务流程图单据摘要
		String bizFlowBillSummaryValue = (String) DesignerModelUtil.getProperty(properties, "bizflowbillsummary");
		List<ComboItem> comboItems = BillSummaryUtil.getComboAllItems(entityNumber,(String) properties.get("entityId"), BillSummaryType.flowchartSummary.name());
		if (WfUtils.isEmpty(bizFlowBillSummaryValue) && CollectionUtil.isNotEmpty(comboItems)) {
			setProperty(properties, "bizflowbillsummary", comboItems.get(0).getValue());
		}

	}

	@Override
	protected Object getInitPropValue(JSONObject properties, String propName){
		if (REPEATERBTN.equals(propName)) {
			Object repeaterbtn = DesignerModelUtil.getProperty(properties, REPEATERBTN);
			String repeaterModel = (String) DesignerModelUtil.getProperty(properties, "repeaterModel");
			// Applies only when nothing is stored for the button and a repeater model other than
			// "manual" exists. The true value is also saved through setProperties. In every other
			// case the base default applies.
			if(repeaterbtn == null && repeaterModel != null && !"manual".equals(repeaterModel)){
				setProperties(REPEATERBTN, Boolean.TRUE);
				return Boolean.TRUE;
			}

		}
		return super.getInitPropValue(properties,propName);
	}

	@Override
	protected String getOperationOrDecision(JSONObject properties) {
		String decisionName = null;
		Object decisionOptions = DesignerModelUtil.getProperty(properties, DECISION_OPTIONS);
		if(WfUtils.isNotEmptyString(decisionOptions)){
			// The raw options are cached as JSON in the page cache, and the returned text is built
			// from their names.
			getPageCache().put(DECISION_OPTIONS, SerializationUtils.toJsonString(decisionOptions));
			decisionName = getDecisionNameFromReturnValues((List<Map<String, Object>>) decisionOptions);
		}
		return decisionName;
	}

	private String getDecisionNameFromReturnValues(List<Map<String, Object>> decisionItems) {
		String returnData = "";
		if(null == decisionItems || decisionItems.isEmpty()) {
			return returnData;
		}
		// For options named A and B, the builder reaches "{A,B,". The last comma is cut to give
		// "{A,B", and the closing brace gives "{A,B}". A null or empty list gives "".
		StringBuilder decisionsFormat = new StringBuilder("{");
		if(!decisionItems.isEmpty()) {
			for(Map<String, Object> item : decisionItems) {
				decisionsFormat.append(item.get("name")).append(',');
			}
			returnData = decisionsFormat.substring(0, decisionsFormat.length() -1);
		}
		returnData = "{".equals(returnData) ? "" : returnData+"}";
		return returnData;
	}


	protected String getDefaultRejectDecisionName() {
		return ResManager.loadKDString("驳回", "WorkflowAudittaskPropConfPlugin_3",
				"bos-wf-formplugin", new Object[0]);
	}


	@Override
	protected String getBasicInfoFormId() {
		return "wf_billtask_basicinfo";
	}



	@Override
	protected String getNodeControlFormId() {
		return "wf_billtask_nodecontrol";
	}

}
