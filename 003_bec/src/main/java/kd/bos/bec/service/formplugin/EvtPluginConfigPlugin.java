/*
 * Backs a dialog for choosing a plugin class and the app that holds it. On creation it hides a
 * panel and sets the class field's empty-text hint according to the parent form that opened it. It
 * then fills the fields from the class custom parameter. Choosing an app copies its number into
 * appid through propertyChanged, and the OK button sends class and appid back to the parent as
 * JSON and closes the dialog.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EvtPluginConfigPlugin extends AbstractFormPlugin{

    public static final String CLASS = "class";
    public static final String BTNOK = "btnok";
    public static final String BTNCANCEL = "btncancel";
    public static final String APPID = "appid";
    public static final String APP = "app";
    public static final String NUMBER = "number";
    public static final String ID = "id";
    public static final String EMPTYTIP = "emptytip";
    public static final String ITEM = "item";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTNOK, BTNCANCEL });
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String  parentFormId= parameter.getParentFormId();
        // The panel is hidden only for the execute-plugin and bill-link parents.
        if("evt_executeplugin".equals(parentFormId)||"evt_billlink_config".equals(parentFormId)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap1" });
        }


        Map<String, Object> prop = new HashMap<>();
        Map<String, Object> item = new HashMap<>();
        // Each known parent gets its own empty-text hint naming the interface the plugin must
        // implement. Other parents, evt_billlink_config among them, keep the control's default
        // hint.
        switch (parentFormId){
            case "evt_executeplugin":
                item.put(EMPTYTIP,new LocaleString(ResManager.loadKDString("插件必须实现kd.bos.bec.api.IEventServicePlugin接口的handleEvent方法", "EvtPluginConfigPlugin_0",
                        "bos-bec-formplugin",
                        new Object[0])));
                prop.put(ITEM, item);
                this.getView().updateControlMetadata(CLASS, prop);
                break;
            case "evt_participantplugin":
                item.put(EMPTYTIP,new LocaleString(ResManager.loadKDString("插件必须实现kd.bos.bec.api.IEventServicePlugin接口的calcUserIds方法", "EvtPluginConfigPlugin_1",
                        "bos-bec-formplugin",
                        new Object[0])));
                prop.put(ITEM, item);
                this.getView().updateControlMetadata(CLASS, prop);
                break;
            case "wf_expressionext_edit":
                item.put(EMPTYTIP,new LocaleString(ResManager.loadKDString("实现：kd.bos.workflow.engine.rule.ext.IExtExpressionParse接口", "EvtPluginConfigPlugin_2",
                        "bos-bec-formplugin",
                        new Object[0])));
                prop.put(ITEM, item);
                this.getView().updateControlMetadata(CLASS, prop);
                break;
            default:
                break;
        }

        String config = (String)parameter.getCustomParam(CLASS);
        // The parameter is treated as stored JSON only when it starts with {"appid": and ends with
        // }. Anything else, such as a bare class name, goes straight into class, and appid is
        // cleared. For example, {"appid":"x","class":"a.B"} sets appid to x and class to a.B.
        if (PluginUtil.isEmpty(config) || !config.startsWith("{\"appid\":") || !config.endsWith("}")) {
            getModel().setValue(APPID,null);
            getModel().setValue(CLASS,config);
        }
        else {
            JSONObject obj = (JSONObject)JSONObject.parse(config);
            String appid = (String)obj.get(APPID);
            if(PluginUtil.isNotEmpty(appid)) {
                // The app is looked up by number in bos_devportal_bizapp to fill the app field. If
                // no record matches, app gets null.
                DynamicObject appObj = BusinessDataServiceHelper.loadSingle( "bos_devportal_bizapp","id",new QFilter[] {new QFilter(NUMBER,"=",appid)});
                getModel().setValue(APP,appObj);
            }
            // Setting app can run propertyChanged, which writes appid, so appid is set afterwards
            // to keep the parsed value.
            getModel().setValue(APPID,appid);
            getModel().setValue(CLASS,obj.get(CLASS));
        }
    }

    @Override
    public void click(EventObject evt)
    {
        Control c = (Control)evt.getSource();
        if(BTNOK.equals(c.getKey()))
        {
            // The JSON from confirm is handed to the parent before the view is closed.
            this.getView().returnDataToParent(this.confirm());
            this.getView().close();
        }
    }

    /**
     * Packs the current class and appid values into one JSON object for the parent, using the same
     * two keys that afterCreateNewData reads back.
     */
    public JSONObject confirm()
    {
        JSONObject obj = new JSONObject();
        obj.put(CLASS,this.getModel().getValue(CLASS));
        obj.put(APPID,this.getModel().getValue(APPID));
        return obj;
    }

    /**
     * When the app field changes, appid follows it: it takes the app's number, or null when the
     * app is cleared.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if(APP.equals(propName)) {
            DynamicObject appObj =(DynamicObject) this.getModel().getValue(APP);
            if(appObj == null) {
                this.getModel().setValue(APPID, null);
            }
            else {
                this.getModel().setValue(APPID, (String)appObj.get(NUMBER));
            }
        }
    }
}
