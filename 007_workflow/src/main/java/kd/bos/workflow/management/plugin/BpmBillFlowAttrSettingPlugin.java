/*
 * Extends the bill flow attribute settings form with a business trace number, its description and
 * a push status plugin. Values come in from the entity in setPageData, are edited through
 * button-click pickers that open child forms, return through closedCallBack keyed by action id,
 * and go out through setBillSubjectModelEntityData. The plugin is kept in two fields, a formatted
 * display value and the raw value that is saved, and blanking the display field clears the raw
 * one. Both pickers need an entity name first and read entity data from the page cache.
 */
package kd.bos.workflow.management.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;

public class BpmBillFlowAttrSettingPlugin extends BillFlowAttrSettingsPlugin {
	private static final String BIZTRACENO = "biztraceno";//业务跟踪号
	private static final String BIZTRACENODESC = "biztracenodesc";//业务跟踪号描述
	private static final String PUSHSTATUSPLUGIN = "pushstatusplugin";//下推状态插件
	private static final String PUSHSTATUSPLUGINVALUE = "pushstatuspluginvalue";//下推状态插件的值
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e) ;
		// Both text fields route their button clicks to click, which this class dispatches by
		// control key.
		TextEdit bizTraceNo = (TextEdit)getControl(BIZTRACENO);
		bizTraceNo.addButtonClickListener(this);
		
		TextEdit plugin = (TextEdit)getControl(PUSHSTATUSPLUGIN);
		plugin.addButtonClickListener(this);
	}
	
	/**
	 * Super fills the inherited fields first; the plugin fields are set only when
	 * ExternalInterfaceUtil accepts the stored value.
	 */
	protected void setPageData(BillSubjectModelEntity entity) {
		super.setPageData(entity);
		getModel().setValue(BIZTRACENO,entity.getBizTraceNo());
		getModel().setValue(BIZTRACENODESC,entity.getBizTraceNoDesc());
		setPushStatusPluginValue(entity.getPushStatusPlugin());
	}
	
	private void setPushStatusPluginValue(String plugin) {
		// An invalid value leaves both fields untouched rather than clearing them.
		if(ExternalInterfaceUtil.isValidValue(plugin)) {
			getModel().setValue(PUSHSTATUSPLUGIN,ExternalInterfaceUtil.getFormattedShowValue(plugin));
			getModel().setValue(PUSHSTATUSPLUGINVALUE,plugin);
		}
	}
	
	/**
	 * Keys not handled here go to super so the inherited buttons keep working.
	 */
	public void click(EventObject evt){
		String key = ((Control)evt.getSource()).getKey();
		switch (key) {
		case BIZTRACENO:
			//业务跟踪号
			showSelectBizTraceNoPage();					
			break;
		case PUSHSTATUSPLUGIN:
			showPushStatusPluginPage();
			break;
		default:
			super.click(evt);
			break;
		}
	}
	
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		 IDataEntityProperty property = e.getProperty();
		 String propName = property.getName();
		 // Only the first change entry is read, and only the push status plugin field gets extra
		 // handling here.
		 ChangeData changeData[] = e.getChangeSet();
		 Object newValue = changeData[0].getNewValue();
		 if(PUSHSTATUSPLUGIN.equals(propName)) {
			 pushStatusPluginChanged(newValue);
		 }
	}
	
	/**
	 * Whitespace-only counts as blank, so "  " trims to "" and clears the raw value; a non-blank
	 * value leaves the raw field alone because the picker callback sets both fields.
	 */
	private void pushStatusPluginChanged(Object newValue) {
		if(newValue==null || "".equals(newValue.toString().trim()))
			getModel().setValue(PUSHSTATUSPLUGINVALUE, null);
	}
	
	/**
	 * 实体名称校验
	 */
	private boolean validate() {
		// Guard for both pickers: an empty entrabillname shows a tip and stops the picker from
		// opening.
		String entityName = (String) getModel().getValue("entrabillname");
		if(WfUtils.isEmpty(entityName))
		{
			getView().showTipNotification(ResManager.loadKDString("请先选择实体名称。", "BpmBillFlowAttrSettingPlugin_1", "bos-wf-formplugin", new Object[0]),3000);
			return false;
		}
		return true;
	}
	
	/**
	 * 下推状态插件设置
	 */
	private void showPushStatusPluginPage() {
		if(!validate())
			return;
		// The entity id comes from the page cache, not the model; the current raw plugin value is
		// passed in, and only class and script types are offered.
		String entityId = getPageCache().get("entrabillid");
		String pluginValue = (String)getModel().getValue(PUSHSTATUSPLUGINVALUE);
		String types = ExternalInterfaceUtil.getTypes(new String[]{"class","script"});
		DesignerPluginUtil.openExternalInterface(getView(), this, types,entityId,pluginValue);
	}
	
	/**
	 * 打开业务跟踪号
	 */
	private void showSelectBizTraceNoPage() {
		if(!validate())
			return ;
		// The entity number comes from the page cache, and the current trace number goes in as
		// value; the close callback uses BIZTRACENO as its action id so closedCallBack can route
		// the result.
		Object entityNumber = getPageCache().get("entrabillnumber");
		String bizTraceNo = (String) getModel().getValue(BIZTRACENO);
		
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("wf_billsubject_light");
		parameter.setCloseCallBack(new CloseCallBack(this, BIZTRACENO));
		parameter.setCaption(ResManager.loadKDString("业务跟踪号", "BpmBillFlowAttrSettingPlugin_2", "bos-wf-formplugin", new Object[0]));
		parameter.setCustomParam("entityNumber", entityNumber);
		parameter.setCustomParam("FROM","MSG");
		parameter.setCustomParam("value", bizTraceNo);
		this.getView().showForm(parameter);
	}
	
	/**
	 * Trace number and externalInterface results are handled here; any other action id goes to
	 * super.
	 */
	public void closedCallBack(ClosedCallBackEvent evt){
		Object returnData = evt.getReturnData();
		String actionId = evt.getActionId();
		switch (actionId) {
		case BIZTRACENO:
			bizTraceNoCallBack(returnData);
			break;
		case "externalInterface":
			pushStatusPluginCallback(returnData);
			break;
		default:
			super.closedCallBack(evt);
			break;
		}
	}
	
	/**
	 * 下推状态插件设置回调
	 * @param returnData
	 */
	private void pushStatusPluginCallback(Object returnData) {
		// Null return data leaves the plugin fields unchanged.
		if(returnData==null)
			return;
		setPushStatusPluginValue(returnData.toString());
	}
	
	private void bizTraceNoCallBack(Object returnData) {
		// Only a Map result is used; its customSubject entry becomes the trace number and is null
		// if that key is absent.
		if(returnData instanceof Map){
			Map<String, String> data = (Map)returnData;
			String value = data.get("customSubject");
			getModel().setValue(BIZTRACENO, value);
		}
	}
	
	@Override
	protected String validate(String entraBillName, String svCustomSubject) {
		String msg = super.validate(entraBillName, svCustomSubject);
		if(msg ==null) {
			String bizTraceNo = (String) getModel().getValue(BIZTRACENO);
			if(bizTraceNo!=null && bizTraceNo.length()>100)
				return ResManager.loadKDString("业务跟踪号不能超过100个字符。", "BpmBillFlowAttrSettingPlugin_3", "bos-wf-formplugin", new Object[0]);
			String plugin = (String) getModel().getValue(PUSHSTATUSPLUGINVALUE);
			if(plugin!=null && plugin.length()>255)
				return ResManager.loadKDString("查看下推状态插件类或脚本超长。", "BpmBillFlowAttrSettingPlugin_4", "bos-wf-formplugin", new Object[0]);
		}
		return msg;
	}
	
	/**
	 * When super returns null, that null is passed back unchanged; otherwise the trace number, its
	 * description and the raw plugin value (not the display text) are copied onto the entity.
	 */
	protected BillSubjectModelEntity setBillSubjectModelEntityData(BillSubjectModelEntity entity){
		BillSubjectModelEntity modelEntity = super.setBillSubjectModelEntityData(entity);
		if(modelEntity==null)
			return modelEntity;
		String bizTraceNo = (String) getModel().getValue(BIZTRACENO);
		ILocaleString bizTraceNoDesc = (ILocaleString) getModel().getValue(BIZTRACENODESC);
		modelEntity.setBizTraceNo(bizTraceNo);
		modelEntity.setBizTraceNoDesc(bizTraceNoDesc);
		modelEntity.setPushStatusPlugin((String) getModel().getValue(PUSHSTATUSPLUGINVALUE));
		
		return modelEntity;
		
	}
	
}
