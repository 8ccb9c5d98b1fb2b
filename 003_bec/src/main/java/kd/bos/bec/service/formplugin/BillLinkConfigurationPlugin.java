/*
 * Lets a user set up a bill link in one of two ways: as key/value URL parameters with a live URL
 * preview, or as a plugin made of an app and a class name. The custom params "entityNumber" and
 * "data" decide which tab opens first and how the entry grid and plugin fields are filled. The
 * page cache key "tabKey" records the active tab, and confirm reads it to decide which result goes
 * back to the parent form. Clicking a value cell opens an expression picker; the chosen expression
 * comes back through closedCallBack to the same field and row.
 */
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Desc bec参数配置
 */
public class BillLinkConfigurationPlugin extends AbstractFormPlugin implements TabSelectListener {

    public static final String TABAP = "tabap";
    public static final String TABPAGEAP1 = "tabpageap1";
    public static final String BTNOK = "btnok";
    public static final String KEY = "key";
    public static final String VALUE = "value";
    public static final String RESULT = "result";
    public static final String ENTRYENTITY = "entryentity";
    public static final String ENTITYNUMBER = "entityNumber";
    public static final String EVENTNUMBER = "eventnumber";
    /**
     * Prefix for the action ids of the value picker's close callbacks, so closedCallBack can tell
     * its own returns apart from other callbacks.
     */
    public static final String VALUESTRATKEY = "CCB_";
    public static final String URLPREVIEW = "urlpreview";
    public static final String PAGEID = "pageId";
    public static final String APPID = "appid";
    public static final String APP = "app";
    public static final String NUMBER = "number";
    public static final String CLASS = "class";
    @Override
    public void registerListener(EventObject e) {
        // Listening on VALUE makes a click on a value cell open the expression picker in click.
        this.addClickListeners(BTNOK, VALUE);
        // 绑定页签切换事件
        Tab apptabs = this.getView().getControl(TABAP);
        // The tab listener keeps "tabKey" in the page cache up to date, and confirm depends on it.
        apptabs.addTabSelectListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The preview is read-only because it is always rebuilt from the entry rows.
        this.getView().setEnable(false,URLPREVIEW);
        String customParam = (String) parameter.getCustomParam(ENTITYNUMBER);
        String mobEntityNumber = "";
        // With no entity number the parameter tab is hidden and the plugin tab is activated;
        // caching "tabKey" here makes confirm return the plugin config even if no tab is ever
        // clicked.
        if(customParam==null){
            this.getView().setVisible(false,"tabpageap");
            // 默认显示第二个页签
            Tab msgtab = this.getView().getControl(TABAP);
            msgtab.activeTab(TABPAGEAP1);
            this.getPageCache().put("tabKey", TABPAGEAP1);
        }else {
            mobEntityNumber = PluginUtil.getMobEntityNumber((String) parameter.getCustomParam(ENTITYNUMBER));
        }
        // "data" carries the previously saved config as a JSON object, read here as a flat string
        // map.
        String config = (String)parameter.getCustomParam("data");

            if (PluginUtil.isNotEmpty(config)) {
                Map<String, String> configMap = SerializationUtils.fromJsonString(config, Map.class);
                // An appid key marks the saved config as the plugin kind; any other map is treated
                // as URL parameters and restored into the grid.
                if(configMap.get(APPID)!=null){
                    //插件参数
                    // 默认显示第二个页签
                    Tab msgtab = this.getView().getControl(TABAP);
                    msgtab.activeTab(TABPAGEAP1);
                    this.getPageCache().put("tabKey", TABPAGEAP1);
                    // The plugin branch also seeds the default formId rows, so the parameter grid
                    // is not left empty.
                    autoSetUrlConfig(customParam,mobEntityNumber);
                    String appid = configMap.get(APPID);
                    if (PluginUtil.isNotEmpty(appid)) {
                        // The app is looked up by its number, and the loaded record, or null when
                        // none matches, fills the app field.
                        DynamicObject appObj = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp","id",new QFilter[]{new QFilter(NUMBER,"=",appid)});
                        this.getModel().setValue(APP,appObj );
                    }
                    this.getModel().setValue(APPID, appid);
                    this.getModel().setValue(CLASS, configMap.get(CLASS));
                }
                else{
                    // Saved parameters are restored one row per map entry, in the map's iteration
                    // order.
                    this.setEntryValue(configMap,ENTRYENTITY, KEY, VALUE);
                }
            }
            else{
                // With no saved config, only the two default rows are created.
                this.autoSetUrlConfig(customParam,mobEntityNumber);
            }
            // Whichever branch ran, the preview is rebuilt from the rows now in the grid.
            Map<String, Object> extParams = this.getEntryData(ENTRYENTITY, KEY, VALUE);
            String buildUrlInfo = PluginUtil.buildUrlInfo(extParams, "0");

            this.getModel().setValue(URLPREVIEW,buildUrlInfo);
            FieldEdit entityField = this.getControl(CLASS);
            entityField.setMustInput(Boolean.TRUE);


    }

    /**
     * 自动设置链接参数内容
     * @param customParam
     * @param mobEntityNumber
     */
    private void autoSetUrlConfig(String customParam,String mobEntityNumber){
        // Creates two rows and writes to indexes 0 and 1, so it expects the grid to be empty at
        // this point. Row 0 maps formId to the entity number, which may be null. Row 1 maps
        // mob_formId to the mobile number, which is empty when no entity number was given.
        IDataModel model = this.getModel();
        model.batchCreateNewEntryRow(ENTRYENTITY,2);
        model.setValue(KEY,"formId",0);
        model.setValue(VALUE,customParam,0);
        model.setValue(KEY,"mob_formId",1);
        model.setValue(VALUE,mobEntityNumber,1);

    }

    /**
     * 设置分录的值
     * @param data
     */
    private void setEntryValue(Map<String, String> data,String entryentity,String key,String value) {
        // A null or empty map leaves the grid unchanged.
        if(data != null && !data.isEmpty()){

            IDataModel model = this.getModel();
            // All rows are created first, and then the counter i matches each map entry to its row
            // by position.
            model.batchCreateNewEntryRow(entryentity,data.size());
            Iterator<Map.Entry<String, String>> entries = data.entrySet().iterator();

            int i = 0;
            while(entries.hasNext()){
                Map.Entry<String, String> entry = entries.next();
                model.setValue(key,entry.getKey(),i);
                model.setValue(value,entry.getValue(),i);
                i++;
            }
        }
    }

    /**
     * 属性值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The name is lowercased before it is compared with the lowercase field constants.
        String property = e.getProperty().getName().toLowerCase();
        // Any edit to a parameter name or value rebuilds the preview, so it always matches the
        // grid.
        if (KEY.equals(property) || VALUE.equals(property)) {
            Map<String, Object> extParams = this.getEntryData(ENTRYENTITY, KEY, VALUE);
            String buildUrlInfo = PluginUtil.buildUrlInfo(extParams, "0");
            this.getModel().setValue(URLPREVIEW,buildUrlInfo);
        }
        // APPID follows the number of the selected app and is cleared when the app is cleared.
        if(APP.equals(property)){
            DynamicObject app = (DynamicObject) this.getModel().getValue(APP);
            if (app == null) {
                this.getModel().setValue(APPID, null);
            } else {
                this.getModel().setValue(APPID, (String) app.get(NUMBER));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        // Deleting a row changes the grid without changing any key or value, so the preview is
        // rebuilt here as well.
        if ("deleteentry".equals(key)) {
            Map<String, Object> extParams = this.getEntryData(ENTRYENTITY, KEY, VALUE);
            String buildUrlInfo = PluginUtil.buildUrlInfo(extParams, "0");
            this.getModel().setValue(URLPREVIEW,buildUrlInfo);
        }
    }
    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        if (BTNOK.equals(c.getKey())) {
            confirm();

        }
        // 请求参数值选择
        else if (VALUE.equals(c.getKey())) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            FormShowParameter parameter = new FormShowParameter();
            //传递参数
            Map<String, Object> content = new HashMap<>();
            // The event number is always forwarded to the picker; the entity number is forwarded
            // only when it is not blank.
            String entityNumber = (String) showParameter.getCustomParam(ENTITYNUMBER);
            String eventNumber = (String) showParameter.getCustomParam(EVENTNUMBER);
            content.put(EVENTNUMBER,eventNumber);
            content.put("ruleType", "EventConfig");
            if (entityNumber != null && !"".equals(entityNumber.trim())) {
                content.put(ENTITYNUMBER, entityNumber);
            }
            TextEdit source = (TextEdit)evt.getSource();
            String entryKey = source.getEntryKey();
            AbstractGrid grid = this.getControl(entryKey);
            int[] selectRow =grid.getEntryState().getSelectedRows();
            String fieldKey = source.getFieldKey();
            // 新值的回调键
            String closedCallBackKey = String.format("%s.%s.%s", VALUESTRATKEY, fieldKey, selectRow[0]);
            String value = (String) this.getModel().getValue(fieldKey, selectRow[0]);
            String expression = "";
            // Only a value already in ${...} form is treated as an existing expression; any other
            // value is sent as an empty expression.
            if (value.startsWith("${") && value.endsWith("}"))
            {

            }else{
                value=null;
            }
            if (value != null)
            {
                expression = String.valueOf(value);
            }
            // Removes the wrapper for the picker; for example, "${bill.no}" becomes "bill.no".
            if (expression.startsWith("${") && expression.endsWith("}"))
            {
                expression = expression.substring(2, expression.length() - 1);
            }
            content.put("expression", expression);
            parameter.setCustomParams(content);
            parameter.setCloseCallBack(new CloseCallBack(this, closedCallBackKey));
            parameter.setFormId("wf_valueexpression");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setHasRight(true);
            // The picker opens as a modal dialog, and its result arrives in closedCallBack under
            // closedCallBackKey.
            this.getView().showForm(parameter);
        }
    }

    /**
     * 获取分录数据
     */
    private Map<String, Object> getEntryData(String entryentity,String key,String value) {
        AbstractGrid grid = (AbstractGrid)this.getControl(entryentity);
        DynamicObjectCollection entryEntityCollection = grid.getModel().getEntryEntity(entryentity);
        // The LinkedHashMap keeps the grid's row order for the URL. A repeated key overwrites the
        // earlier row's value, so the map can have fewer entries than the grid has rows, and
        // confirm relies on that.
        Map<String, Object> map = new LinkedHashMap();
        for (DynamicObject entryEntity : entryEntityCollection) {
            String keyResult = entryEntity.getString(key);
            String valueResult =entryEntity.getString(value);
            map.put(keyResult, valueResult);
        }
        return map;
    }

    private void confirm() {
        String tabKey = this.getPageCache().get("tabKey");
        // A null tabKey, or the parameter tab, selects the parameter result; any other cached tab
        // selects the plugin result.
        if(!"tabpageap".equals(tabKey) && tabKey != null){
            JSONObject obj=new JSONObject();
            obj.put(CLASS,this.getModel().getValue(CLASS));
            obj.put(APPID,this.getModel().getValue(APPID));
            // An empty class name blocks the return and shows a tip.
            if("".equals(this.getModel().getValue(CLASS))){
                this.getView().showTipNotification(ResManager.loadKDString("请填写“插件名称”。", "BillLinkConfigurationPlugin_3", "bos-bec-formplugin"), 3000);
                return;
            }
            // The plugin result is a JSON object holding only class and appid.
            this.getView().returnDataToParent(obj);
            this.getView().close();

        }else{
            JSONObject result = new JSONObject();
            Map<String, Object> extParams = this.getEntryData(ENTRYENTITY, KEY, VALUE);
            for (Map.Entry<String, Object> entry : extParams.entrySet()) {
                // A row whose key and value are both empty blocks the return.
                if ("".equals(entry.getKey()) && "".equals(entry.getValue())) {

                    this.getView().showTipNotification(ResManager.loadKDString("存在空行。", "BillLinkConfigurationPlugin_1", "bos-bec-formplugin"), 3000);
                    return;
                }
            }
            AbstractGrid grid = (AbstractGrid)this.getControl(ENTRYENTITY);
            DynamicObjectCollection entryEntityCollection = grid.getModel().getEntryEntity(ENTRYENTITY);
            // Duplicate names are detected by count; for example, rows a=1 and a=2 collapse into
            // one map entry, so 2 rows > 1 entry.
            if (entryEntityCollection.size() > extParams.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("存在重复的参数名。", "BillLinkConfigurationPlugin_0", "bos-bec-formplugin"), 3000);
                return;
            }
            // The parameter result holds the parameter map under "json" and the preview URL under
            // "link".
            result.put("json", extParams);
            result.put("link", this.getModel().getValue(URLPREVIEW));
            this.getView().returnDataToParent(result);
            this.getView().close();
        }

    }




    /**
     * 参数设置界面回调获得新值
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String key = event.getActionId();
        // Only callbacks from the value picker are handled; a null return, such as a dialog closed
        // without a choice, changes nothing.
        if (key.startsWith(VALUESTRATKEY)) {
            Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
            if (returnData != null) {
                // Splitting "CCB_.value.2" on dots gives field "value" at index 1 and row 2 at
                // index 2.
                String[] cbkeys = key.split("\\.");
                String fieldKey = cbkeys[1];
                int row = Integer.parseInt(cbkeys[2]);
                // Wraps the returned expression back into ${...} form, so reopening the picker can
                // strip it again.
                String value = String.format("${%s}", returnData.get("expression"));
                this.getModel().setValue(fieldKey, value, row);
            }
        }
    }
    /**
     * 页签切换
     */
    public void tabSelected(final TabSelectEvent e) {
        // Records the newly selected tab, so confirm returns the result for the tab the user is
        // on.
        final String msgTabKey = e.getTabKey();
        this.getPageCache().put("tabKey", msgTabKey);
    }


}
