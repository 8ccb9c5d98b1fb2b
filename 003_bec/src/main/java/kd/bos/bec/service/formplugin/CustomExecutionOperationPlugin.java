/*
 * Builds the settings for running one operation on a target entity: the entity, the chosen
 * operation and its name, and a filter condition. It restores any earlier settings from the
 * "config" custom param. The filter JSON is parked in the page cache during afterCreateNewData and
 * applied to the filter grid in afterBindData. The operation is chosen in a modal picker whose
 * result comes back in closedCallBack. The OK button either shows the error from getCloseData or
 * returns its JSON to the parent.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;

/**
 * @Desc 构建操作参数
 */
public class CustomExecutionOperationPlugin extends AbstractFormPlugin {


    public static final String TARGETENTITY = "targetentity";
    public static final String OPERATION = "operation";
    public static final String OPERATIONNAME = "operationname";
    public static final String NUMBER = "number";
    public static final String ERRORINFO = "errorInfo";
    public static final String FILTERGRIDAP = "filtergridap";
    public static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        // Clicks on the operation name field open the operation picker; clicks on OK validate and
        // return the settings.
        this.addClickListeners(OPERATIONNAME, BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // "config" is the JSON that getCloseData produced earlier, so TARGETENTITY holds an entity
        // id here.
        String config = (String)parameter.getCustomParam("config");
        FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
        if (StringUtil.isNotBlank(config)) {
            Map<String, Object> data = SerializationUtils.fromJsonString(config, Map.class);
            String targetEntityId = (String)data.get(TARGETENTITY);
            // The filter grid needs the entity's number, which is resolved from the stored id;
            // without an entity the filter grid is disabled.
            if(isNotEmpty(targetEntityId)){
                this.getModel().setValue(TARGETENTITY, data.get(TARGETENTITY));
                //设置单据检索的实体标识
                filterGrid.setEntityNumber(MetadataDao.getNumberById(targetEntityId));
            }else{
                this.getView().setEnable(false, FILTERGRIDAP);
            }
            this.getModel().setValue(OPERATIONNAME, data.get(OPERATIONNAME));
            this.getModel().setValue(OPERATION, data.get(OPERATION));
            String filterGridJson = (String)data.get(FILTERGRIDAP);
            if(isNotEmpty(filterGridJson)){
                // The filter JSON is only cached here; afterBindData applies it to the grid.
                this.getPageCache().put(FILTERGRIDAP, filterGridJson);
            }
        }

        else{
            this.getView().setEnable(false, FILTERGRIDAP);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String filterGridJson = this.getPageCache().get(FILTERGRIDAP);
        // Applies the cached filter once and then removes it from the cache, so a later bind does
        // not put back a stale filter.
        if(isNotEmpty(filterGridJson)){
            FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
            filterGrid.SetValue(SerializationUtils.fromJsonString(filterGridJson, FilterCondition.class));
            this.getPageCache().remove(FILTERGRIDAP);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if(OPERATIONNAME.equals(key)){
            DynamicObject entity = (DynamicObject)this.getModel().getValue(TARGETENTITY);
            // An operation can be picked only after an entity is chosen, because the picker is
            // given the entity's number.
            if (entity == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择执行操作的实体", "CustomExecutionOperationPlugin_0", "bos-bec-formplugin"), 3000);
                return;
            }
            String formKey = entity.getString(NUMBER);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCloseCallBack(new CloseCallBack(this, "operationCallBack"));
            parameter.setFormId("wf_formoperation");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setHasRight(true);

            // Sends the isIgnoreLicense flag to the operation picker.
            parameter.getCustomParams().put("isIgnoreLicense", true);

            Map<String, Object> context = new HashMap();
            Map<String, Object> nodeProperties = new HashMap();
            // The entity number reaches the picker as context.nodeProperties.formKey.
            nodeProperties.put("formKey", formKey);
            context.put("nodeProperties", nodeProperties);
            parameter.setCustomParam("context", context);
            this.getView().showForm(parameter);
        }else if(BTNOK.equals(key)){
            JSONObject json = getCloseData();
            String errorInfo = json.getString(ERRORINFO);
            // Any errorInfo keeps the dialog open with a tip; otherwise the whole JSON goes back
            // to the parent.
            if (isNotEmpty(errorInfo)) {
                this.getView().showTipNotification(errorInfo, 3000);
            } else {
                this.getView().returnDataToParent(json);
                this.getView().close();
            }
        }
    }

    /**
     * 获取界面填写数据
     * @return JSONObject
     */
    public JSONObject getCloseData(){
        // Returns either a JSON object holding only errorInfo, for a missing entity or operation,
        // or the full settings. The entity is checked first.
        JSONObject json = new JSONObject();
        DynamicObject entity = (DynamicObject)this.getModel().getValue(TARGETENTITY);
        if (entity == null) {
            json.put(ERRORINFO,ResManager.loadKDString("请先选择执行操作的实体", "CustomExecutionOperationPlugin_0", "bos-bec-formplugin"));
            return json;
        }
        String operation = (String)this.getModel().getValue(OPERATION);
        if(!isNotEmpty(operation)){
            json.put(ERRORINFO,ResManager.loadKDString("请先选择要执行操作", "CustomExecutionOperationPlugin_1", "bos-bec-formplugin"));
            return json;
        }
        // The entity is stored by primary key, which afterCreateNewData reads back as an id.
        json.put(TARGETENTITY, entity.getPkValue());
        json.put(OPERATIONNAME, this.getModel().getValue(OPERATIONNAME));
        json.put(OPERATION, this.getModel().getValue(OPERATION));

        FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        // The filter condition is stored as a JSON string, matching what afterBindData
        // deserializes into FilterCondition.
        json.put(FILTERGRIDAP, SerializationUtils.toJsonString(filterCondition));
        return json;
    }

    public void closedCallBack(ClosedCallBackEvent event) {
        String callBackID = event.getActionId();
        // Only this dialog's callback is handled: the picker's "name" fills the operation name and
        // its "number" fills the operation; a null return changes nothing.
        if("operationCallBack".equals(callBackID)){
            Object returnData= event.getReturnData();
            if (returnData != null) {
                Map<String, Object> data = (Map<String, Object>)returnData;
                this.getModel().setValue(OPERATIONNAME, data.get("name"));
                this.getModel().setValue(OPERATION, data.get(NUMBER));
            }
        }

    }

    /**
     * Whitespace-only text counts as empty; for example, "  " returns false.
     */
    public boolean isNotEmpty(String str){
       return str != null && !"".equals(str.trim());
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Changing the entity clears the chosen operation and resets the filter grid. The grid is
        // disabled when no entity is set; otherwise it is re-enabled, pointed at the new entity's
        // number and refreshed.
        if(TARGETENTITY.equals(propertyName)){
            this.getModel().setValue(OPERATION, "");
            this.getModel().setValue(OPERATIONNAME, "");
            DynamicObject targetEntity = (DynamicObject)this.getModel().getValue(TARGETENTITY);
            if(targetEntity==null){
                FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
                filterGrid.SetValue(Collections.emptyList());
                this.getView().setEnable(false, FILTERGRIDAP);
            }else{
                this.getView().setEnable(true, FILTERGRIDAP);
                FilterGrid filterGrid = this.getControl(FILTERGRIDAP);
                filterGrid.SetValue(Collections.emptyList());
                //设置单据检索的实体标识
                filterGrid.setEntityNumber(targetEntity.getString("number"));
                filterGrid.getView().updateView();
            }

        }
    }
}
