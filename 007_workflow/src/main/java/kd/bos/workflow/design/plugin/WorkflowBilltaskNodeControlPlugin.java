/*
 * Drives the node-control property page for bill-task nodes and adds a call-activity section whose
 * saved state lives in the "billTaskCallActivity" sub-object of the node properties. On new data
 * it restores the enable switch, the calling way, the bound process name and the chosen operation,
 * and keeps the operation number in the page cache for later dialogs. Clicking the process-name
 * field or the operation field opens a selection form. The result returns through closedCallBack,
 * keyed by the same control keys, and is written to both the model and the node properties.
 * Changing the enable switch or the calling way toggles the panels again.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;

public class WorkflowBilltaskNodeControlPlugin extends WorkflowNodeControlPlugin {
	
	// 所有控件KEY
	private static final String BILLTASK_CALLACTIVITY_MODEL = "billTaskCallActivity";
	private static final String ENABLE_CALLACTIVITY = "enablecallactivity";

	private static final String CALLACT_PANEL = "callact_panel";
	private static final String CALLPROCESSNAME = "callprocessname";
	private static final String CALLEDWAY = "calledway";

	private static final String ADDRESSKEYNAME = "addresskeyname";
	private static final String ADDRESSKEY = "addresskey";

	private static final String ADDRESSPROPSPANEL = "addresspropspanel";
	private static final String BINDPROCESSPANEL = "bindprocesspanel";





	@Override
	public void initialize() {
		super.initialize();
		addExclusiveProperty(ADDRESSKEYNAME);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(ADDRESSKEYNAME, CALLPROCESSNAME);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		JSONObject properties = getCellProperties();

		initCallActivityCfg(properties);
	}

	private void initCallActivityCfg(JSONObject properties) {

		JSONObject billTaskCallActivity = (JSONObject)DesignerModelUtil.getProperty(properties, BILLTASK_CALLACTIVITY_MODEL);
		// Nodes without the sub-object leave all the call-activity fields untouched.
		if (billTaskCallActivity == null) {
			return;
		}
		// getBooleanValue yields false for a missing key, so the panel stays hidden unless the
		// flag was saved as true.
		boolean enableCallActivity = billTaskCallActivity.getBooleanValue("enableCallActivity");
		getView().setVisible(enableCallActivity, new String[] { CALLACT_PANEL });

		String calledWay = (String)billTaskCallActivity.get("calledWay");
		if (WfUtils.isNotEmpty(calledWay)) {
			getModel().setValue(CALLEDWAY, calledWay);
		}
		// This runs even when no calling way was stored, so the panels match whatever value the
		// model holds, including its default.
		visibleCalledWay();

		String callProcessName = (String)billTaskCallActivity.get("callProcessName");
		if (WfUtils.isNotEmpty(callProcessName)) {
			getModel().setValue(CALLPROCESSNAME, callProcessName);
		}
		getModel().setValue(ADDRESSKEYNAME,billTaskCallActivity.get("addressKeyName"));
		// String.valueOf turns a missing addressKey into the text "null". That text is what
		// showOperation later passes as selectValues.
		getPageCache().put(ADDRESSKEY,String.valueOf(billTaskCallActivity.get("addressKey")));
	}

	private void visibleCalledWay() {
		// The current model value is first written back to the node properties. Only
		// "bindByProdefId" shows the bind-process panel; any other value, null included, shows the
		// address-properties panel instead.
		String value = (String)getModel().getValue(CALLEDWAY);
		setProperty(CALLEDWAY, value);
		if ("bindByProdefId".equals(value)) {
			getView().setVisible(Boolean.valueOf(true), new String[] { BINDPROCESSPANEL });
			getView().setVisible(Boolean.valueOf(false), new String[] { ADDRESSPROPSPANEL });
		} else {
			getView().setVisible(Boolean.valueOf(false), new String[] { BINDPROCESSPANEL });
			getView().setVisible(Boolean.valueOf(true), new String[] { ADDRESSPROPSPANEL });
		}
	}

	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		// The case labels are the lowercase control keys. The same constants are handed to
		// getShowParameter and matched again in closedCallBack.
		switch (key){
			case CALLPROCESSNAME:
				this.showCallProcess();
				break;
			case ADDRESSKEYNAME:
				this.showOperation();
				break;
			default:
				super.click(evt);
				break;

		}
	}


	@Override
	protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		switch (propName){
			case ENABLE_CALLACTIVITY:
				switchCallActivityPanelState(newValue);
				break;
			case CALLEDWAY:
				visibleCalledWay();
				break;
			default:
				super.propertyChanged(propName, newValue, oldValue, rowIndex);
				break;
		}
	}

	private void switchCallActivityPanelState(Object newValue) {
		// Shows or hides the panel to match the switch, then saves the switch value to the node
		// properties.
		getView().setVisible((Boolean) newValue, new String[] { CALLACT_PANEL });
		setProperty(ENABLE_CALLACTIVITY, newValue);
	}

	/**
	 * 显示子流程选择页面
	 */
	private void showCallProcess() {
		try {
			JSONObject processProps = getProcessProperties();
			// The process id and the entity id are nested as params.context.processProperties for
			// the subprocess selection form.
			Map<String, Object> processProperties = new HashMap<>();
			processProperties.put("process_id", processProps.getString("process_id"));
			processProperties.put("entraBillId",  getProperty("entityId"));
			Map<String, Object> context = new HashMap<>();
			context.put("processProperties", processProperties);
			Map<String, Object> params = new HashMap<>();
			params.put("context", context);
			FormShowParameter showParameter = getShowParameter(CALLPROCESSNAME,"wf_selectsubprocess");
			showParameter.setCustomParams(params);
			getView().showForm(showParameter);
		} catch (Exception e) {
			log.error(String.format("初始化子流程相关信息出错--模型转换出错！ %s %s", e.getMessage(), e.getStackTrace()));
		}
	}

	/**
	 * 显示操作
	 */
	private void showOperation() {
		try {
			JSONObject properties = getCellProperties();
			Map<String, Object> processProperties = new HashMap<>();
			processProperties.put("entraBill",  properties.getString("entityNumber"));
			Map<String, Object> context = new HashMap<>();
			context.put("processProperties", processProperties);
			Map<String, Object> params = new HashMap<>();
			params.put("context", context);
			// The checkbox flag is passed as false. The value cached at init or by the last
			// selection is passed as selectValues.
			params.put("selchexkbox",Boolean.FALSE);
			params.put("selectValues",getPageCache().get(ADDRESSKEY));
			FormShowParameter showParameter = getShowParameter(ADDRESSKEYNAME,"wf_formoperation");
			showParameter.setCustomParams(params);
			getView().showForm(showParameter);
		} catch (Exception e) {
			log.error(String.format("初始化操作相关信息出错--模型转换出错！ %s %s", e.getMessage(), e.getStackTrace()));
		}
	}

	/**
	 * setCloseDataForSubProcess：关联子流程回调方法.
	 *
	 * @param returnData
	 *            返回数据
	 */
	private void setCloseDataForSubProcess(Object returnData) {
		// The return is read as a string map with the keys id, name and number. The name is shown
		// in the field, and all three values are stored as separate properties.
		Map<String, String> evtData = (Map<String, String>) returnData;
		getModel().setValue(CALLPROCESSNAME, evtData.get("name"));
		setProperty("callProcessId", evtData.get("id"));
		setProperty("callProcessName", evtData.get("name"));
		setProperty("callProcessNumber", evtData.get("number"));
	}

	/**
	 * setCloseDataForOperation：关联操作回调方法.
	 *
	 * @param returnData
	 *            返回数据
	 */
	private void setCloseDataForOperation(Object returnData) {
		// Returns that are not maps are ignored. The name is shown and stored as addressKeyName.
		// The number is stored as addressKey and cached again so that a reopened dialog gets it as
		// selectValues.
		if (returnData instanceof Map<?, ?>) {
			Map<String, Object> data = (Map<String, Object>) returnData;
			Object name=   data.get("name");
			Object number= data.get("number");
			setProperty("addressKeyName", name);
			setProperty("addressKey", number);
			getModel().setValue(ADDRESSKEYNAME, name);
			getPageCache().put(ADDRESSKEY,String.valueOf(number));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// A null return stops here, so neither branch runs and the base handler is not called.
		if (returnData == null) {
			return;
		}
		switch (actionId) {
			case CALLPROCESSNAME:
				setCloseDataForSubProcess(returnData);
				break;
			case ADDRESSKEYNAME:
				setCloseDataForOperation(returnData);
				break;
			default:
				super.closedCallBack(evt);
				break;
		}
	}
}
