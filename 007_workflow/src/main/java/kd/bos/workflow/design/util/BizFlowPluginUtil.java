package kd.bos.workflow.design.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.AbstractWorkflowDesignerPlugin;
import kd.bos.workflow.engine.WfUtils;

/**
 * Helpers of the business flow screens: the flow's start items (the bills whose operations start
 * the flow), their batch numbers, and the pages they open.
 */
public class BizFlowPluginUtil {

	/** The model type of business flows in the designer. */
	public static final String MODELTYPE_BIZFLOW = "BizFlowModel";

	/** The page that picks a batch number rule for a bill. */
	public static final String FORMID_BATCHNUMBER = "wf_batchnumber";

	/** The business event list. */
	public static final String FORMID_EVENT = "evt_event";

	private BizFlowPluginUtil() {
	}

	/** Whether the model type is a business flow. */
	public static boolean isBizFlow(String modelType) {
		// Both spellings of the model type count as a business flow.
		return MODELTYPE_BIZFLOW.equals(modelType) || "BizFlow".equals(modelType);
	}

	/** Whether nodes of the stencil stand for start items of the flow (the bill nodes). */
	public static boolean isStartItemCorrelationStencil(String stencilType) {
		return "BillTask".equals(stencilType);
	}

	/** The flow's main entity, from the process properties. */
	public static String getProcessEntityNumber(JSONObject processProperties) {
		// Null properties give null, which the start item update treats as "no main entity".
		return processProperties == null ? null : processProperties.getString("entraBill");
	}

	/**
	 * A bill node changed its entity: the flow's start items of the old entity now name the new
	 * one; they stay allowed to start only for the flow's main entity.
	 */
	@SuppressWarnings("unchecked")
	public static void updateStartItemWhenEntityNumberChanged(IFormView designerView, JSONObject nodeProperties,
			String oriEntityNumber, String processEntityNumber) {
		AbstractWorkflowDesignerPlugin designer = DesignerModelUtil.getWorkflowDesignerPlugin(designerView);
		// Nothing changes when the page has no designer plug-in or the node had no entity before.
		if (designer == null || WfUtils.isEmpty(oriEntityNumber)) {
			return;
		}
		GraphModel graphModel = designer.getGraphModel();
		Object items = graphModel.getRootCellProperty("startItems");
		// A flow without a start item list is left as it is.
		if (!(items instanceof List)) {
			return;
		}
		String newEntityNumber = nodeProperties.getString("entityNumber");
		String newEntityName = nodeProperties.getString("entityName");
		// This copies the list but not the maps, so the updates below also land in the maps the
		// graph model already holds.
		List<Map<String, Object>> startItems = new ArrayList<>((List<Map<String, Object>>) items);
		for (Map<String, Object> item : startItems) {
			// Only items of the old entity are touched; all others keep their values.
			if (oriEntityNumber.equals(item.get("entitynumber"))) {
				item.put("entitynumber", newEntityNumber);
				item.put("entityname", newEntityName);
				// An item moved to an entity other than the main one can no longer start the flow.
				// When no main entity is set, allowstart keeps its value.
				if (!WfUtils.isEmpty(processEntityNumber) && !processEntityNumber.equals(newEntityNumber)) {
					item.put("allowstart", Boolean.FALSE);
				}
			}
		}
		// The list is written back to the root cell, so the graph model records the change.
		graphModel.setProperty(GraphModel.ROOT_ID, null, "startItems", startItems);
	}

	/** Opens the bill relation graph of a process instance. */
	public static void openBillRelationGraph(Long procInstId, IFormView view) {
		BizFlowUtil.showBillRelation(procInstId, view);
	}

	/** Opens the business event list to pick an event; the choice comes back under callBackId. */
	public static void openBizEventListPage(IFormView view, AbstractFormPlugin plugin, String callBackId) {
		// The second argument, false, is passed to createShowListForm as given.
		ListShowParameter parameter = ShowFormHelper.createShowListForm(FORMID_EVENT, false);
		parameter.setCaption(ResManager.loadKDString("选择业务事件", "BizFlowPluginUtil_1", "bos-wf-formplugin",
				new Object[0]));
		parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
		view.showForm(parameter);
	}

	/** Enables or locks the fields in one row of an entry. */
	public static void setEntryFieldEnable(boolean enable, int row, FieldEdit... fields) {
		for (FieldEdit field : fields) {
			// Null fields are skipped, so callers can pass controls that may be absent.
			if (field != null) {
				field.setEnable(field.getFieldKey(), enable, row);
			}
		}
	}

	private static int focusRow(IFormView view, String entryKey) {
		// The grid's focused row wins. When there is no grid or no focus, the model's current row
		// is used, and -1 when neither is set.
		EntryGrid grid = view.getControl(entryKey);
		int row = grid == null ? -1 : grid.getEntryState().getFocusRow();
		return row >= 0 ? row : view.getModel().getEntryCurrentRowIndex(entryKey);
	}

	/**
	 * Opens the batch number page for the focused start item: it shows the item's entity and its
	 * current batch number; the choice comes back under callBackId.
	 */
	public static void showBatchNumberPage(IFormView view, String entryKey, String batchNumberField,
			String entityNumberField, String callBackId) {
		int row = focusRow(view, entryKey);
		// With no row picked, there is no start item to edit, so only a tip is shown.
		if (row < 0) {
			view.showTipNotification(ResManager.loadKDString("请先选择一行。", "BizFlowPluginUtil_2", "bos-wf-formplugin",
					new Object[0]));
			return;
		}
		IDataModel model = view.getModel();
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(FORMID_BATCHNUMBER);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The page receives the row's current values so it can show the existing choice.
		parameter.setCustomParam("entityNumber", model.getValue(entityNumberField, row));
		parameter.setCustomParam("batchNumber", model.getValue(batchNumberField, row));
		parameter.setCloseCallBack(new CloseCallBack((String) null, callBackId));
		view.showForm(parameter);
	}

	/** The batch number page returned (a map of number and name): the focused start item takes it. */
	public static void setStartItemBatchNumber(IFormView view, Object returnData, String entryKey,
			String batchNumberField, String batchNameField) {
		// A return that is not a map is ignored, and so is null.
		if (!(returnData instanceof Map)) {
			return;
		}
		int row = focusRow(view, entryKey);
		// Without a focused row there is nowhere to put the choice.
		if (row < 0) {
			return;
		}
		Map<?, ?> data = (Map<?, ?>) returnData;
		IDataModel model = view.getModel();
		model.setValue(batchNumberField, data.get("number"), row);
		model.setValue(batchNameField, data.get("name"), row);
	}
}
