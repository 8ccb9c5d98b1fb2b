/*
 * Extends the workflow basic-info property page for bill-task nodes with a source-bill picker, a
 * processing-end combo that offers one option, and its own list of processing pages. When a new
 * page is created, it copies the stored source bill from the node's JSON properties into the model
 * and fixes the end type to the PC option. Clicking the source-bill field opens an entity
 * selector. Its result comes back through closedCallBack under the action id "sourceBill" and
 * writes both the entity name and the entity number into the node properties. Clearing the field
 * wipes both again.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.WfUtils;

public class WorkflowBillTaskBasicInfoPlugin extends WorkflowBasicInfoPlugin{

	// 所有控件控件KEY
	private static final String SOURCEBILL = "sourceBill";

	// 处理端
	private static final String PC = "pc";
	private static final String ENDTYPE = "endType";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(SOURCEBILL);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		JSONObject properties = getCellProperties();

		initSourceBill(properties);
		initEndTypeInfo(properties);
	}


	/**
	 * 初始化下拉框值内容
	 * @param properties
	 */
	private void initEndTypeInfo(JSONObject properties){
		// The combo gets exactly one item, so PC is the only choice. The value is written to both
		// the form model and the node JSON so the two stay in step.
		List<ComboItem> items = new ArrayList<>();
		ComboItem ci = new ComboItem();
		String pcValue = ResManager.loadKDString("仅PC端处理","WorkflowBillTaskBasicInfoPlugin_3","bos-wf-engine",new Object[0]);
		ci.setCaption(new LocaleString(pcValue));
		ci.setValue(PC);
		items.add(ci);
		ComboEdit pcProcessPageComboEdit = (ComboEdit)getControl(ENDTYPE);
		pcProcessPageComboEdit.setComboItems(items);
		getModel().setValue(ENDTYPE,PC);
		setProperty(properties,ENDTYPE,PC);

	}

	/**
	 * 初始化源单据
	 * @param properties
	 */
	private void initSourceBill(JSONObject properties) {
		// A missing "sourceBill" key yields null, and that null is set into the model as it is.
		String sourceBill =(String) properties.get("sourceBill");
		getModel().setValue(SOURCEBILL, sourceBill);
	}

	@Override
	protected void addCustomProcessPage(JSONObject properties) {
		String processingPageValue = properties.getString("processingPage");
		// A node still pointing at "wf_approvalbill" is moved to "botp_convertop", in the node
		// JSON and the model alike.
		if("wf_approvalbill".equals(processingPageValue)){
			processingPageValue = "botp_convertop";
			setProperty(properties,"processingPage",processingPageValue);
			getModel().setValue("processingpage",processingPageValue);
		}


		//增加自定义配置
		ComboEdit pcProcessPageComboEdit = (ComboEdit)getControl("processingpage");
		// Lists the form metadata whose parentid contains the fixed id in this filter. Each match
		// becomes an item captioned with its localized name and valued with its number.
		QFilter filter = new QFilter("parentid","like","%5d1c305d000000ac%");
		QFilter[] filters = new QFilter[]{filter};
		DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta","number,name",filters);
		ComboItem ci;
		List<ComboItem> comboItems = new ArrayList<>();


		// The default conversion page is always the first item, so the combo is never empty even
		// when the query finds nothing.
		ci = new ComboItem();
		String caption = ResManager.loadKDString("默认pc端单据转换页面","WorkflowBasicInfoPlugin_7","bos-wf-formplugin",new Object[0]);
		String value= "botp_convertop";
		ci.setCaption(new LocaleString(caption));
		ci.setValue(value);
		comboItems.add(ci);

		if(forms.length >0){
			for (DynamicObject form :forms) {
				ci = new ComboItem();
				ci.setCaption(new LocaleString(form.getLocaleString("name").getLocaleValue()));
				ci.setValue(form.getString("number"));
				comboItems.add(ci);

			}
		}

		pcProcessPageComboEdit.setComboItems(comboItems);

	}



	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();

		// Keys are compared in lowercase ("sourcebill"), while the listener was registered with
		// "sourceBill". Any other click goes to the base page.
		if (key.equals(SOURCEBILL.toLowerCase())){
			DesignerModelUtil.openSelectEntitiesPage(getView(), this, "sourceBill");
		}else{
			super.click(evt);
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// A null return, such as a dialog closed without a choice, is dropped before dispatch, so
		// the base handler never sees it either.
		if(returnData == null) {
			return;
		}
		if ("sourceBill".equals(actionId)) {
			setCloseDataForSourceBill(returnData);
		} else  {
			super.closedCallBack(evt);
		}
	}


	/**选择源单据返回值处理
	 * @param returnData 返回数据
	 */
	private void setCloseDataForSourceBill(Object returnData) {
		if (returnData instanceof Map<?, ?>) {
			Map<String, Object> data = (Map<String, Object>) returnData;
			String entityName = (String) data.get("name");
			String entityNumber = (String) data.get("number");
			// The number goes to "sourceEntityNumber" and the display name goes to "sourceBill".
			// Only the name is shown in the field.
			setProperties("sourceEntityNumber", entityNumber, "sourceBill", entityName);
			getModel().setValue("sourceBill", entityName);
		}
	}

	@Override
	protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
		if ("sourcebill".equals(propName)) {
			// Only emptying the field does anything here: both properties are reset to "". A
			// non-empty value is ignored, because the chosen entity arrives through closedCallBack
			// instead.
			if (WfUtils.isEmptyString(newValue)) {
				setProperties("sourceEntityNumber", "", "sourceBill", "");
			}
		} else {
			super.propertyChanged(propName, newValue, oldValue, rowIndex);
		}
	}

}
