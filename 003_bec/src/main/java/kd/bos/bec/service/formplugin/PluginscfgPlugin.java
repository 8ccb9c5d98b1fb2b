/*
 * Configures one plugin for an event service by embedding an extension page and returning the
 * user's choice to the parent form as JSON with value, type and scriptid keys. When the form is
 * created it reads the optional "config" JSON parameter into the class, type and scriptid fields.
 * It then embeds the extension page in "embedflexpanel" and caches that page's id. The OK button
 * asks the embedded page for its value, checks it, returns the JSON and closes. Toolbar items and
 * the class field open modal child forms, and closedCallBack writes their results back into the
 * fields.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PluginscfgPlugin extends AbstractFormPlugin {
	private static Log log = LogFactory.getLog(PluginscfgPlugin.class);
	public final static String REGISTER = "register";
    public final static String REGISTERJS = "registerjs";
    public final static String BTNOK = "btnok";
    public final static String ADVCONTOOLBARAP = "advcontoolbarap";
    public final static String CLASS = "class";
    public final static String SCRIPTID = "scriptid";
    public final static String TYPE = "type";
    public final static String VALUE = "value";

    public final static String EVT_PLUGINCONFIG = "evt_pluginconfig";
    public final static String APPID = "appid";
    @Override
    public void registerListener(EventObject e) {
        // Clicks on the class field open the plugin-config form, and clicks on the OK button run
        // confirm.
        this.addClickListeners(REGISTER,REGISTERJS, BTNOK,CLASS);
        this.addItemClickListeners(ADVCONTOOLBARAP);
    }
    /**
     * 打开界面时自动获取相关信息，并进行页面初始化
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The config is expected to be a JSON string whose value, type and scriptid keys map to
        // the CLASS, TYPE and SCRIPTID fields.
        String config = (String)parameter.getCustomParam("config");
        String classInfo = null;
        if (StringUtil.isNotBlank(config)){
			try {
                JSONObject obj = (JSONObject) JSONObject.parse(config);
                classInfo = (String) obj.get(VALUE);
                this.getModel().setValue(CLASS, obj.get(VALUE));
                this.getModel().setValue(TYPE, obj.get(TYPE));
                this.getModel().setValue(SCRIPTID, obj.get(SCRIPTID));
			}catch (Exception e){
                log.error("config转换成json失败");
            }
        }
       // This runs even when no config was passed, and then it is given null.
       openExtItfInContainer(classInfo);
    }


    private void openExtItfInContainer(String config){
        String pageId = PluginUtil.openExtItfInContainer(this.getView(), this, "embedflexpanel", config);
        // The page id is kept in the page cache because confirm runs in a later request and needs
        // it to reach the embedded page.
        this.getPageCache().put("pageId", pageId);
    }

    private void confirm() {
        String pageId = this.getPageCache().get("pageId");
        String value = PluginUtil.invokeConfirmMethod(this.getView(),pageId);
        // An empty value from the embedded page leaves the form open and returns nothing.
        if (PluginUtil.isEmpty(value)){
            return;
        }
        JSONObject obj = new JSONObject();
        String clazz = value;
        // The value is parsed as JSON only if it contains "appid" and ends with "}", and its
        // "class" key must then be non-empty. For example, "a.b.C" skips the check, while
        // {"appid":"x","class":""} shows a tip and keeps the form open.
        if (PluginUtil.isNotEmpty(clazz) && clazz.contains(APPID)&&clazz.endsWith("}")){
            JSONObject jsonObject = (JSONObject) JSONObject.parse(clazz);
            if (PluginUtil.isEmpty((String) jsonObject.get(CLASS))){
                this.getView().showTipNotification(ResManager.loadKDString("请正确填写插件类",
                        "PluginscfgPlugin_0", "bos-bec-formplugin", new Object[0]));
                return;
            }
        }
        obj.put(VALUE,clazz);
        // The type is always written as "class", whatever the TYPE field holds; scriptid comes
        // from the model.
        obj.put(TYPE,"class");
        obj.put(SCRIPTID,this.getModel().getValue(SCRIPTID));
        this.getView().returnDataToParent(obj);
        this.getView().close();
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        FormShowParameter parameter;
        switch (c.getKey()){
            case BTNOK:
                confirm();
                break;
            case CLASS:
                // Opens evt_pluginconfig modally with the current class value; its result comes
                // back to closedCallBack under "configPluginCloseCallBack".
                parameter = new FormShowParameter();
                parameter.setFormId(EVT_PLUGINCONFIG);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam(CLASS,this.getModel().getValue(CLASS));
                parameter.setCloseCallBack(new CloseCallBack(this, "configPluginCloseCallBack"));
                this.getView().showForm(parameter);
            default:
                break;
        }
    }

    /**
     * 注册插件的点击事件，点击“注册插件”，打开表单
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        FormShowParameter parameter;
        // Each registration form gets its own callback action id, so closedCallBack can tell a
        // Java class registration from a script registration.
        if (REGISTER.equals(key)){
            parameter = new FormShowParameter();
            parameter.setFormId("ide_registerplugin");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "registerCloseCallBack"));
            this.getView().showForm(parameter);
        }else if (REGISTERJS.equals(key)){
            parameter = new FormShowParameter();
            parameter.setFormId("evt_ksregisterplugin");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "registerjsCloseCallBack"));
            this.getView().showForm(parameter);
        }
    }
    /**
     * 关闭表单回调方法
     *
     * @param event 事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The return data is null when a child form closes without returning data, so each case
        // checks it before writing fields.
        Map<String,Object> obj= (Map)event.getReturnData();
        switch (event.getActionId()) {
            case "registerCloseCallBack":
                if(obj!=null) {
                    // A registered Java class fills the class field and clears any script id left
                    // from an earlier script choice.
                    this.getModel().setValue("class", obj.get("ClassName"));
                    this.getModel().setValue(TYPE, "class");
                    this.getModel().setValue(SCRIPTID, "");
                }
            break;
            case "registerjsCloseCallBack":
                if(obj!=null) {
                    // For a script, the class field holds the script number and the script id is
                    // kept separately.
                    this.getModel().setValue(CLASS, obj.get("scriptnumber"));
                    this.getModel().setValue(TYPE, "script");
                    this.getModel().setValue(SCRIPTID, obj.get("scriptid"));
                }
                break;
            case "configPluginCloseCallBack":
                if(obj!=null) {
                    // The whole returned map is stored in the class field as its string form.
                    this.getModel().setValue(CLASS, obj.toString());
                    this.getModel().setValue(TYPE, "script");
                    this.getModel().setValue(SCRIPTID, obj.get("scriptid"));
                }
                break;
            default:
                break;
        }
    }
}
