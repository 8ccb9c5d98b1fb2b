/*
 * Drives the event-definition edit form: it shows or hides fields by event type, opens pickers for
 * the operation, the event parameters and each parameter's property, and checks the event before
 * saving. Type "cosmic" ties the event to a business object and one of its operations, and the
 * event number and name are built from these as "entity.operation". Type "custom" hides those
 * fields and shows a panel on how to trigger the event. Parameter rows come from the field picker,
 * with iscustom false, or from the new-row button, with iscustom true. Each picker returns through
 * closedCallBack, keyed by its callback id. The page cache, keyed by page id, holds the event
 * number once a save has succeeded.
 */
package kd.bos.bec.event.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.BaseShowParameter;
import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fs.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Handles both toolbar item clicks and control clicks, parameter-grid cell clicks, and the F7
 * lookup on the entity field. All of them are registered in registerListener.
 */
public class BusinessEventModelPlugin extends AbstractFormPlugin implements ClickListener, CellClickListener, BeforeF7SelectListener {
    public static final String TYPE = "type";
    public static final String CONFIG = "config";
    public static final String OPERATION = "operation";
    public static final String ENTITY = "entity";
    public static final String NUMBER = "number";
    public static final String OPERNUMBER = "opernumber";
    public static final String SOURCE = "source";
    public static final String COSMIC = "cosmic";
    public static final String CONFIGNAME = "configname";
    public static final String CONFIGNUMBER = "confignumber";
    public static final String CONFIGDESCRIPTION = "configdescription";
    public static final String CONFIGTYPE = "configtype";
    /**
     * BTNSAVE and BTN_SAVE hold the same key, and KEY holds the same key as ENTITY, so either name
     * reaches the same control.
     */
    public static final String BTNSAVE = "btn_save";
    public static final String BTNNEW = "btnnew";
    public static final String BTNDEL = "btndel";
    public static final String BTNSELECT = "btnselect";
    public static final String ADVCONTOOLBARAP = "advcontoolbarap";
    public static final String BTN_SAVE = "btn_save";
    public static final String KEY = "entity";
    public static final String ISTRANSFER = "istransfer";
    public static final String EVT_SUBSCRIPTION = "evt_subscription";
    public static final String DESCRIPTION = "description";
    public static final String ISCUSTOM = "iscustom";
    public static final String NAME = "name";
    public static final String EVT_EVENT = "evt_event";
    public static final String ALLTIPSFLEX = "alltipsflex";
    public static final String SHOWTIPS = "showtips";
    public static final String CLOSETIPS = "closetips";
    public static final String TEXTMESSAGE = "textmessage";
    public static final String MESSAGE = "message";
    public static final String ENTITYNUMBER = "entityNumber";
    /**
     * The pattern is anchored at both ends, so a match covers the whole string. It needs a leading
     * letter followed by letters, digits, underscores or dots: "bos_user.save" passes, while
     * "1abc" and "a-b" fail.
     */
    public static final String PROCESS_NUMBER_REGULAR = "^[A-Za-z][A-Za-z0-9_.]*$";
    /**
     * The two %s placeholders in the loaded text are each replaced with a line break, so the two
     * trigger interfaces show on separate lines in the textmessage field.
     */
    String tips = String.format(ResManager.loadKDString("1、微服务接口：EventServiceHelper.triggerEventSubscribe(String eventNumber, String json)；"
            + " %s " + "2、OpenAPI接口：/kapi/app/bec/triggerEvent； %s ",
            "BusinessEventModelPlugin_11", "PluginUtil.BOS_BEC_FORMPLUGIN"), "\n", "\n");
    /**
     * Sets the caption of the form before it opens. The caption is taken from the language
     * resource, so it follows the user's language.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        showParameter.setCaption(ResManager.loadKDString("事件定义","BusinessEventModelPlugin_0",
                "bos-bec-formplugin"));
    }
    /**
     * Retitles only the lookup window opened from the entity field, because this listener is added
     * to that field alone.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        e.getFormShowParameter().setCaption(ResManager.loadKDString("业务对象","BusinessEventModelPlugin_1",
                "bos-bec-formplugin"));
    }
    /**
     * Listens to the parameter grid cells for the description editor and to the entity lookup for
     * its caption. The click keys cover the operation field and the buttons that open or close the
     * tips panel.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{CONFIG, OPERATION, BTNNEW, BTNDEL, BTNSELECT, TYPE, SHOWTIPS, CLOSETIPS});
        addItemClickListeners(new String[]{ADVCONTOOLBARAP});
        EntryGrid entryGrid = this.getView().getControl(CONFIG);
        entryGrid.addCellClickListener(this);
        BasedataEdit fieldEdit = this.getView().getControl(ENTITY);
        fieldEdit.addBeforeF7SelectListener(this);
    }
    /**
     * For a cosmic event with no business object chosen, every toolbar item is blocked. The field
     * picker needs the entity number, so it could not open without one.
     */
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (getModel().getValue(ENTITY) == null && COSMIC.equals(getModel().getValue(TYPE))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择业务对象。", "BusinessEventModelPlugin_2",
                    "bos-bec-formplugin"), 3000);
            return;
        }
        switch (key) {
            case BTNNEW:
                // A row added by hand is marked as custom. Rows from the field picker are marked
                // false, and closedCallBack later relies on this flag to tell the two kinds apart.
                int row = getModel().createNewEntryRow(CONFIG);
                getModel().setValue(ISCUSTOM, Boolean.TRUE, row);
                break;
            case BTNDEL:
                EntryGrid grid = this.getView().getControl(CONFIG);
                // Only the rows selected in the grid are removed. An empty selection gives an
                // empty index array.
                int[] delRows = grid.getSelectRows();
                getModel().deleteEntryRows(CONFIG, delRows);
                break;
            case BTNSELECT:
                showConfigFieldPage();
                break;
            default:
                break;
        }
    }
    /**
     * Opens the picker modally with the entity number and the current non-custom rows. The
     * picker's answer arrives in closedCallBack under "eventConfigCallback". It reads the entity
     * without a null check and depends on itemClick having blocked an empty entity.
     */
    private void showConfigFieldPage() {
        // 根据当前实体编码, 传递参数, 打开事件定义字段选择页面
        DynamicObject entity = (DynamicObject) getModel().getValue(ENTITY);
        String entityNumber = entity.getString(NUMBER);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("evt_eventconfigs");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("entitynumber", entityNumber);
        formShowParameter.setCustomParam("configfields", getConfigFields());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "eventConfigCallback"));
        this.getView().showForm(formShowParameter);
    }
    /**
     * Produces one map per grid row, in row order. A custom row yields an empty map, so the list
     * length always equals the row count, while only picker-made rows carry their name, number and
     * transfer flag.
     */
    private List<Map<String, Object>> getConfigFields() {
        List<Map<String, Object>> configFields = new ArrayList<>();
        DynamicObjectCollection fields = getModel().getEntryEntity(CONFIG);
        for (DynamicObject field : fields) {
            Map<String, Object> map = new HashMap<>();
            if (!field.getBoolean(ISCUSTOM)) {
                map.put(CONFIGNAME, field.get(CONFIGNAME));
                map.put(CONFIGNUMBER, field.get(CONFIGNUMBER));
                map.put(ISTRANSFER, field.get(ISTRANSFER));
            }
            configFields.add(map);
        }
        return configFields;
    }
    /**
     * 判断 value 中是否能找到与正则表达式 patternStr 匹配的内容
     */
    public boolean matchPattern(String patternStr, String value) {
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(value);
        return matcher.find();
    }
    //保存校验
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            // The cached number is present only after an earlier successful save from this page,
            // through afterDoOperation.
            String number = getPageCache().get(this.getView().getPageId());//if others error when save ,number is cache
            String evtNumber = (String) getModel().getValue(NUMBER);
            //点击保存时pageCache可能为空, 需要根据当前页面的模型获取number值
            if (number == null || "".equals(number.trim())) {
                number = (String) getModel().getValue(NUMBER);
            }
            // A bad event number cancels the save but does not return, so the duplicate and
            // parameter checks below still run and may show their own tips.
            if(evtNumber == null || !matchPattern(PROCESS_NUMBER_REGULAR, evtNumber)){
                this.getView().showTipNotification(ResManager.loadKDString("事件编码请使用字母、数字、下划线的组合方式，且必须以字母开头。",
                        "BusinessEventModelPlugin_13", "bos-bec-formplugin"), 3000);
                args.setCancel(Boolean.TRUE);
            }
            // The duplicate check uses the cached number when there is one. After a save, a
            // changed number in the model is still looked up under the previously saved value.
            if (number != null && !"".equals(number.trim())) {
                QFilter qFilter = new QFilter(NUMBER, "=", number);
                DynamicObject queryEvent = BusinessDataServiceHelper.loadSingle(EVT_EVENT, "id", new QFilter[]{qFilter});
                if (queryEvent != null) {
                    QFilter qfilter = new QFilter("event", "=", queryEvent.getPkValue());
                    // An event that any subscription refers to may not be saved again, whether it
                    // is new or already stored.
                    boolean isSub = QueryServiceHelper.exists(EVT_SUBSCRIPTION, new QFilter[]{qfilter});
                    //检测本表是否存在ID,如果有就不报错
                    if (isSub) {
                        this.getView().showTipNotification(ResManager.loadKDString("已订阅事件不允许修改。",
                                "BusinessEventModelPlugin_3", "bos-bec-formplugin"));
                        args.setCancel(Boolean.TRUE);
                    } else {
                        Object pk = getPKID(this.getView());
                        String tmpCache = getPageCache().get(this.getView().getPageId());
                        // It is reported as a duplicate only on a form opened without a primary
                        // key and never saved from this page. Example: a new form with number
                        // "bos_user.save" already in the table is refused. A re-save after this
                        // page's own first save passes, because the cache is now filled.
                        if (pk == null && (tmpCache == null || "".equals(tmpCache.trim()))) {
                            this.getView().showTipNotification(ResManager.loadKDString("事件定义已存在。",
                                    "BusinessEventModelPlugin_4", "bos-bec-formplugin"));
                            args.setCancel(Boolean.TRUE);
                        }
                    }
                }
            }
            int count = getModel().getEntryRowCount(CONFIG);
            // These names are set aside for built-in variables, so no parameter may use them as
            // its code. The comparison is case-sensitive, so "appid" is not caught.
            HashSet<String> innerParameters = new HashSet<>();
            innerParameters.add("businesskey");
            innerParameters.add("appId");
            innerParameters.add(ENTITYNUMBER);
            List<String> eventParameters = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String configNumber = (String) getModel().getValue(CONFIGNUMBER, i);
                eventParameters.add(configNumber);
                // A null or invalid code stops the loop at the first bad row, and the save is
                // cancelled with no further checks.
                if (configNumber == null || !matchPattern(PROCESS_NUMBER_REGULAR, configNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("事件参数-编码请使用字母、数字、下划线的组合方式，且必须以字母开头。",
                            "BusinessEventModelPlugin_10", "bos-bec-formplugin"));
                    args.setCancel(Boolean.TRUE);
                    return;
                }
            }
            //事件参数与内置参数交集
            List<String> intersection = new ArrayList<>(count);
            for (String eventParameter : eventParameters) {
                // Collects every clash in row order, duplicates included. For example, codes
                // [appId, x, appId] give the message prefix "[appId, appId]".
                if (innerParameters.contains(eventParameter) == Boolean.TRUE) {
                    intersection.add(eventParameter);
                }
            }
            if (!intersection.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString(intersection.toString() + "为内置变量，不能作为事件参数的编码",
                        "BusinessEventModelPlugin_10", "bos-bec-formplugin"), 3000);
                args.setCancel(Boolean.TRUE);
            }
        }
    }
    //保存成功后提示并缓存事件编码
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The notice goes to the parent view, since this form is usually shown inside another
        // page. The cached number is what beforeDoOperation reads on the next save.
        if (args.getSource() instanceof Save && args.getOperationResult().isSuccess()) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功",
                    "BusinessEventModelPlugin_7", "bos-message-formplugin"), 3000);
            this.getPageCache().put(this.getView().getPageId(), String.valueOf(getModel().getValue(NUMBER)));
        }
    }
    /**
     * 在创建新数据后触发，执行该操作可以影响到界面的执行
     */
    public void afterCreateNewData(EventObject e) {
        // A new record starts with the tips panel hidden and, for a cosmic event, without the
        // new-row button, because cosmic parameters come from the field picker.
        this.getView().setVisible(false, ALLTIPSFLEX);
        String type = (String) getModel().getValue(TYPE);
        if (COSMIC.equals(type)) {
            this.getView().setVisible(false, BTNNEW);
        }
    }
    @Override
    public void click(EventObject evt) {
        // The OPERATION field is used as a clickable control here; its value is set only by the
        // picker's callback.
        String key = ((Control) evt.getSource()).getKey();
        IFormView view = this.getView();
        if (OPERATION.equals(key)) {
            // 选择操作
            if (getModel().getValue(ENTITY) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务对象。",
                        "BusinessEventModelPlugin_6", "bos-bec-formplugin"), 3000);
                return;
            }
            String originalOperationNumber = (String) getModel().getValue(OPERNUMBER);
            DynamicObject entity = (DynamicObject) getModel().getValue(ENTITY);
            String formKey = entity.getString(NUMBER);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCloseCallBack(new CloseCallBack(this, "operationCallBack"));
            parameter.setFormId("wf_formoperation");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setHasRight(true);
            // The picker receives the current operation number for preselection and the entity
            // number nested as context.nodeProperties.formKey. Its result comes back under
            // "operationCallBack".
            parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
            parameter.setCustomParam("selectValues", originalOperationNumber);
            Map<String, Object> context = new HashMap<>();
            Map<String, Object> nodeProperties = new HashMap<>();
            nodeProperties.put("formKey", formKey);
            context.put("nodeProperties", nodeProperties);
            parameter.setCustomParam("context", context);
            this.getView().showForm(parameter);
        }else if (SHOWTIPS.equals(key)){
            //点开详情按钮
            showDetailsControl(Boolean.TRUE,view);
        }else if (CLOSETIPS.equals(key)){
            //收起详情按钮
            showDetailsControl(Boolean.FALSE,view);
        }
    }
    public void closedCallBack(ClosedCallBackEvent event) {
        String callBackID = event.getActionId();
        //如果是事件参数选择返回的信息
        if ("eventConfigCallback".equals(callBackID)) {
            String returnData = (String) event.getReturnData();
            if (StringUtils.isNotEmpty(returnData)) {
                //删除原先非自定义的那些字段,保留自定义的字段
                DynamicObjectCollection fields = getModel().getEntryEntity(CONFIG);
                List<Integer> delList = new ArrayList<>();
                List<String> cfgNumberList = new ArrayList<>();
                for (int i = 0; i < fields.size(); i++) {
                    DynamicObject field = fields.get(i);
                    if (field.getBoolean(ISCUSTOM)) {
                        cfgNumberList.add(field.getString(CONFIGNUMBER));
                    } else {
                        delList.add(i);
                    }
                }
                // The indices are collected first and deleted in one call. Deleting inside the
                // loop would shift the later indices.
                int[] del = new int[delList.size()];
                for (int i = 0; i < delList.size(); i++) {
                    del[i] = delList.get(i);
                }
                getModel().deleteEntryRows(CONFIG, del);
                // After the deletion only custom rows remain, so the row count is the index of the
                // next row to be appended. Example: 3 rows, of which 2 are picker-made, leave 1
                // row, so the first new row is row 1.
                int row = getModel().getEntryRowCount(CONFIG);
                JSONArray array = JSONArray.parseArray(returnData);
                int size = array.size();
                List<String> falseList = new ArrayList<>();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        String cfgNumber = String.valueOf(obj.get("propertynumber"));
                        if (cfgNumberList.contains(cfgNumber)) {
                            falseList.add(cfgNumber);
                        } else {
                            // Each returned field adds exactly one row at the end, and row
                            // advances with it. The setValue calls therefore always fill the row
                            // that was just added.
                            getModel().batchCreateNewEntryRow(CONFIG, 1);
                            getModel().setValue(CONFIGNAME, obj.get("propertyname"), row);
                            getModel().setValue(CONFIGNUMBER, obj.get("propertynumber"), row);
                            getModel().setValue(CONFIGDESCRIPTION, obj.get(DESCRIPTION), row);
                            getModel().setValue(CONFIGTYPE, obj.get("propertytype"), row);
                            getModel().setValue(ISCUSTOM, Boolean.FALSE, row);
                            getModel().setValue(ISTRANSFER, obj.get(ISTRANSFER), row);
                            row++;
                        }
                    }
                }
                if (!falseList.isEmpty()) {
                    StringBuilder errorMsg = new StringBuilder();
                    // The message reads failed, then the count, then the codes joined by the
                    // separator, then already exists. deleteCharAt removes the trailing separator
                    // left after the last code.
                    errorMsg.append(ResManager.loadKDString("失败","BusinessEventModelPlugin_7",
                            "bos-bec-formplugin"));
                    errorMsg.append(falseList.size());
                    errorMsg.append(ResManager.loadKDString("条:编码 ","BusinessEventModelPlugin_8",
                            "bos-bec-formplugin"));
                    for (String cfgNumber : falseList) {
                        errorMsg.append(cfgNumber);
                        errorMsg.append('、');
                    }
                    errorMsg.deleteCharAt(errorMsg.length() - 1);
                    errorMsg.append(ResManager.loadKDString("已存在","BusinessEventModelPlugin_9",
                            "bos-bec-formplugin"));
                    this.getView().showTipNotification(errorMsg.toString());
                }
            }
            //选择操作返回的信息。
        } else if ("operationCallBack".equals(callBackID)) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                // OPERATION is set before OPERNUMBER because the OPERNUMBER case of
                // propertyChanged reads the operation name when it builds the event name.
                Map<String, Object> data = (Map<String, Object>) returnData;
                getModel().setValue(OPERATION, data.get("name"));
                getModel().setValue(OPERNUMBER, data.get("number"));
            }
        } else if ("addneweventConfigCallback".equals(callBackID)) {
            // The property editor returns a JSON object. Its description is shown in the
            // description cell, and the whole object is stored in the config type field. Both
            // setValue calls give no row index.
            JSONObject returnData = (JSONObject) event.getReturnData();
            if (returnData != null) {
                Object description = returnData.get(DESCRIPTION);
                getModel().setValue(CONFIGDESCRIPTION, description);
                getModel().setValue(CONFIGTYPE, returnData);
            }
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // Sets the "sx" editor property of the description column to false on the client grid.
        clientViewProxy.invokeControlMethod(CONFIG, "setColEditorProp", new Object[]{CONFIGDESCRIPTION, "sx", false});
        String type = String.valueOf(getModel().getValue(TYPE));
        if (COSMIC.equals(type)) {
            // For a cosmic event the number is locked, because propertyChanged builds it from the
            // entity and operation.
            this.getView().setEnable(false, new String[]{NUMBER});
            this.getView().setVisible(true, new String[]{ENTITY});
            this.getView().setVisible(true, new String[]{SOURCE});
            this.getView().setVisible(true, new String[]{OPERATION});
            this.getView().setVisible(true, new String[]{BTNSELECT});
            this.getView().setVisible(false, ALLTIPSFLEX);
            FieldEdit entityField = this.getControl(ENTITY);
            entityField.setMustInput(Boolean.TRUE);
            FieldEdit operationField = this.getControl(OPERATION);
            operationField.setMustInput(Boolean.TRUE);
        } else if ("custom".equals(type)) {
            this.getView().setVisible(false, new String[]{ENTITY});
            this.getView().setVisible(false, new String[]{SOURCE});
            this.getView().setVisible(false, new String[]{OPERATION});
            this.getView().setVisible(false, new String[]{BTNSELECT});
            getModel().setValue(TEXTMESSAGE,tips);
            getModel().setValue(MESSAGE,
                    ResManager.loadKDString("详细信息请参考社区文章：","BusinessEventModelPlugin_12",
                            "bos-bec-formplugin"));
            //显示详情的设置
            showDetailsControl(Boolean.TRUE,view);
            // 标记数据未被修改
            getModel().setDataChanged(false);
            FieldEdit entityField = this.getControl(ENTITY);
            entityField.setMustInput(Boolean.FALSE);
            FieldEdit operationField = this.getControl(OPERATION);
            operationField.setMustInput(Boolean.FALSE);
        }
        //表单绑定数据结束后，ID有值表明是修改界面。主要处理修改界面的编辑与可修改。
        Object pkid = getPKID(this.getView());
        // A primary key in the show parameter means a stored event is being edited. The steps
        // below only ever disable controls: the subscription rule and the parent-page rule each
        // turn controls off, whatever the result of judgePreinsData.
        if (pkid != null) {
            Long idLong = Long.valueOf(pkid.toString());
            // The result of PluginUtil.judgePreinsData for this event id decides whether these
            // controls can be edited.
            this.getView().setEnable(PluginUtil.judgePreinsData(EVT_EVENT, idLong), new String[]{TYPE, ENTITY, OPERATION, NAME, DESCRIPTION, BTNNEW, BTNDEL, BTNSELECT, BTN_SAVE, CONFIG});
            QFilter qFilter = new QFilter("event", "=", idLong);
            //对于已订阅的事件需要进行提示。
            String parentID = getView().getParentView().getPageId();
            if (QueryServiceHelper.exists(EVT_SUBSCRIPTION, new QFilter[]{qFilter})) {
                //父页面不是订阅页面时才提示
                if (!parentID.contains(EVT_SUBSCRIPTION)) {
                    this.getView().showTipNotification(ResManager.loadKDString("已订阅事件不允许修改。", "BusinessEventModelPlugin_3", "bos-bec-formplugin"));
                }
                this.getView().setEnable(false, new String[]{TYPE, ENTITY, OPERATION, NUMBER, NAME, DESCRIPTION, BTNNEW, BTNDEL, BTNSELECT, BTN_SAVE, CONFIG});
            }
            //父页面标识不含 0P2GD 时禁止编辑
            if (!parentID.contains("0P2GD")) {
                // This list repeats some keys and, unlike the subscription lock, leaves the
                // parameter grid itself untouched.
                this.getView().setEnable(false, new String[]{TYPE, ENTITY, OPERATION, NUMBER, NAME, DESCRIPTION, BTNNEW, BTNDEL, BTNSELECT, BTN_SAVE, BTN_SAVE, BTNSELECT, BTNNEW, BTNDEL});
            }
        }

    }

    /**
     * Entity number and name are read up front because both the OPERNUMBER and ENTITY cases build
     * text from them.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propName = property.getName();
        DynamicObject eventEntity = (DynamicObject) getModel().getValue(ENTITY);
        String entityNumber = null;
        String entityName = null;
        if (eventEntity != null) {
            entityNumber = eventEntity.getString(NUMBER);
            entityName = eventEntity.getLocaleString(NAME).getLocaleValue();
        }
        switch (propName) {
            case OPERNUMBER:
                // 操作发生变化时, 事件编码与事件名称需要联动
                String operNumber = (String) getModel().getValue(OPERNUMBER);
                String operName = (String) getModel().getValue(OPERATION);
                // The event number and name are joined with a dot. Example: entity "bos_user" with
                // operation "save" gives number "bos_user.save".
                getModel().setValue(NUMBER, entityNumber + "." + operNumber);
                getModel().setValue(NAME, entityName + "." + operName);
                break;
            case ENTITY:
                //优化选择业务对象更改后清除所选操作和事件编码和事件名称。
                getModel().setValue(OPERATION, null);
                getModel().setValue(OPERNUMBER, null);
                getModel().setValue(NUMBER,entityNumber + ".");
                getModel().setValue(NAME, entityName + ".");
                //增加根据业务对象选择赋值来源的联动。
                QFilter qFilter = new QFilter("number","=",entityNumber);
                // The source is the bizappid of the form metadata whose number is the entity
                // number, or null when none is found. Parameter rows are dropped because they
                // belonged to the old object.
                DynamicObject dym = BusinessDataServiceHelper.loadSingle("bos_formmeta","bizappid",new QFilter[]{qFilter});
                getModel().setValue(SOURCE, dym == null ? null : dym.get("bizappid"));
                getModel().deleteEntryData(CONFIG);
                break;
            case TYPE:
                //批量赋值先加锁后解锁是为了让所有值更改后再触发其他事件。
                getModel().beginInit();
                String type = String.valueOf(getModel().getValue(TYPE));
                if (COSMIC.equals(type)) {
                    this.getView().setVisible(false, new String[]{BTNNEW});
                    this.getView().setVisible(true, new String[]{ENTITY});
                    this.getView().setVisible(true, new String[]{SOURCE});
                    this.getView().setVisible(true, new String[]{OPERATION});
                    this.getView().setVisible(true, new String[]{BTNSELECT});
                    this.getView().setVisible(false, ALLTIPSFLEX);
                    FieldEdit entityField = this.getControl(ENTITY);
                    entityField.setMustInput(Boolean.TRUE);
                    FieldEdit operationField = this.getControl(OPERATION);
                    operationField.setMustInput(Boolean.TRUE);
                } else if ("custom".equals(type)) {
                    this.getView().setVisible(true, new String[]{BTNNEW});
                    // Custom events have their number typed by hand, so it is enabled again here
                    // after the cosmic branch or afterBindData disabled it.
                    this.getView().setEnable(true,new String[]{NUMBER});
                    this.getView().setVisible(false, new String[]{ENTITY});
                    this.getView().setVisible(false, new String[]{SOURCE});
                    this.getView().setVisible(false, new String[]{OPERATION});
                    this.getView().setVisible(false, new String[]{BTNSELECT});
                    this.getView().setVisible(true, ALLTIPSFLEX);
                    this.getView().setVisible(false, SHOWTIPS);
                    this.getView().setVisible(true, CLOSETIPS);
                    getModel().setValue(TEXTMESSAGE, tips);
                    getModel().setValue(MESSAGE,
                            ResManager.loadKDString("详细信息请参考社区文章：",
                                    "BusinessEventModelPlugin_12", "bos-bec-formplugin"));
                    FieldEdit entityField = this.getControl(ENTITY);
                    entityField.setMustInput(Boolean.FALSE);
                    FieldEdit operationField = this.getControl(OPERATION);
                    operationField.setMustInput(Boolean.FALSE);
                }
                // Switching type in either direction wipes every event field and all parameter
                // rows, so nothing from the other type is kept.
                getModel().setValue(ENTITY, null);
                getModel().setValue(SOURCE, null);
                getModel().setValue(OPERATION,null);
                getModel().setValue(OPERNUMBER,null);
                getModel().setValue(NUMBER,null);
                getModel().setValue(NAME,null);
                getModel().setValue(DESCRIPTION,null);
                getModel().deleteEntryData(CONFIG);
                getModel().endInit();
                // Values set while in init mode are pushed to the client here, so the cleared
                // fields appear cleared.
                getView().updateView();
                break;
            default:
                break;
        }

    }

    /**
     * Returns the primary key the form was opened with, which is null for a new record. It assumes
     * the show parameter is a BaseShowParameter, and the cast fails otherwise.
     */
    private static Object getPKID(IFormView view) {
        BaseShowParameter baseShowParameter = (BaseShowParameter) view.getFormShowParameter();
        return baseShowParameter.getPkId();
    }

    public void cellClick(CellClickEvent evt) {
        // Only the description cell opens the property editor. It gets that row's stored JSON type
        // and custom flag, and its answer is applied in closedCallBack under
        // "addneweventConfigCallback".
        if (CONFIGDESCRIPTION.equals(evt.getFieldKey())) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("evt_config_property");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            Object configtype = getModel().getValue(CONFIGTYPE);
            parameter.setCustomParam("configtypejson", configtype);
            parameter.setCustomParam(ISCUSTOM, getModel().getValue(ISCUSTOM));
            parameter.setCloseCallBack(new CloseCallBack(this, "addneweventConfigCallback"));
            getView().showForm(parameter);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
    }
    /**
     * 设置提示框详情信息及按钮显示
     *
     * @param isShow 是否展开详情
     */
    public static void showDetailsControl(Boolean isShow,IFormView view){
        view.setVisible(isShow,TEXTMESSAGE,MESSAGE,"hyperlink",CLOSETIPS);
        view.setVisible(!isShow,SHOWTIPS);
    }
}
