/*
 * Configures an automatic task node in the workflow designer by binding a business entity, a list
 * of extension interfaces and a service executor to the node. Each of the three is chosen in a
 * child page, and the choice comes back through closedCallBack. The page cache carries state
 * between calls. A modify click stores the focused row index so the extension-interface callback
 * overwrites that row instead of appending one. The message and node-control tabs store their
 * embedded page ids so each form is embedded only once while the page is open. Choosing a new
 * entity rebuilds the extItf entry and drops operation-type rows.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.design.plugin.model.StencilProperty;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.management.plugin.WfCustomReportRelationUtil;
import kd.bos.workflow.management.plugin.basedatafiltertools.FilterDimemsionParam;

/**
 * 自动任务节点属性配置插件
 */
public class WorkflowAutoTaskConfigurePlugin extends AbstractWorkflowConfigurePlugin implements TabSelectListener {
    /**
     * 服务面板工具条
     */
    private final static String SERVICEPANELTOOLBAR = "advcontoolbarap1";
    /**
     * 新增按钮
     */
    private final static String ADDBTN = "advbtnadd";
    /**
     * 编辑按钮
     */
    private final static String MODIFYBTN = "advbtnmodify";
    /**
     * 节点处理tab页签
     */
    private final static String TAB_NODECONTROL = "tab_nodecontrol";
    /**
     * 插件入口
     */
    private final static String PLUGINENTRY = "extItf";
    /**
     * 业务实体
     */
    private final static String ENTRYBILLNAME = "entityname";
    /**
     * 业务实体Id
     */
    private final static String ENTRYBILLID = "entityId";

    /**
     * 服务执行人
     */
    private final static String EXECUTOR = "serviceexecutor";

    /**
     * 扩展接口。
     */
    private final static String EXTITF_IMPLEMENTATION = "extitf_implementation";
    /**
     * 扩展接口
     */
    private final static String EXTITF_IMPLEMENTATION_SHOWVALUE = "sv_extitf_implementation";
    /**
     * 消息通知tab页签
     */
    private final static String TAB_MESSAGE = "msgtab";
    /**
     * 消息通知panel
     */
    private final static String MESSAGE_PANEL = "task_msg_panel";

    /**
     * 打开扩展插件界面带过去行号
     */
    private final static String FOCUS_ROWINDEX = "rowIndex";

    /**
     * 节点处理标签页
     */
    private final static String CONTROL_PANEL = "task_control_panel";
    /**
     * 消息通知页签id
     */
    private static final String KEY_MESSAGE_PAGEID = "message_pageId";

    /**
     * 节点处理标签页id
     */
    private static final String KEY_CONTROL_PAGEID = "node_control_pageId";
    /**
     * 服务执行人选择Id
     */
    private static final String REFERFILTER = "referfilter";

    public void initialize() {
        super.initialize();
        addExclusiveProperty(ENTRYBILLID, ENTRYBILLNAME);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The add and modify buttons live on this toolbar; the entity name and executor fields
        // open pickers instead of being edited directly.
        addItemClickListeners(new String[]{SERVICEPANELTOOLBAR});
        addClickListeners(new String[]{ENTRYBILLNAME, EXECUTOR});
        // The "tabap" control must be a Tab, or this cast fails. The listener lets the message and
        // node-control tabs load only when first selected.
        Tab tab = (Tab) this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        try {
            // beginInit runs before the base class fills the model, so that work is marked as
            // initialization. The finally block always calls initComplete, even when loading
            // throws.
            beginInit();
            super.afterCreateNewData(e);
            // 节点属性配置
            initControlFieldValue();
        } catch (Exception ex) {
            // A loading error is shown to the user rather than rethrown, so the form still opens
            // with whatever values were set before the failure.
            showInitErrorMessage(ex);
        } finally {
            // 标记初始化完成
            initComplete(WorkflowAutoTaskConfigurePlugin.class);
        }
    }

    /**
     * 重写此方法的目的是获取属性的默认值时，根据属性配置的关键字来分别进行处理
     * @param properties
     * @param property
     * @param isvPropsConfig
     */
    protected Object getDefaultValue(JSONObject properties, StencilProperty property, Map<String, Object> isvPropsConfig) {
        // A new node's entityId defaults to the process-level entraBillId. If reading the process
        // properties throws, the error is logged and the base class default is used instead.
        if(ENTRYBILLID.equals(property.getPropertyName())) {
            try {
                JSONObject processProps = getProcessProperties();
                return processProps.getString("entraBillId");
            } catch (Exception e) {
                log.error(String.format("自动节点获取entityId出错 %s %s", e.getMessage(), e.getStackTrace()));
            }
        }
        return super.getDefaultValue(properties, property, isvPropsConfig);
    }

    /**
     * 重写此方法的目的是设置属性构建时，如果属性是配置的扩展接口，则获取值后，还需要把记录放到插件入口中
     *
     * @param properties
     * @param propName
     * @return
     */
    protected Object getInitPropValue(JSONObject properties, String propName) {
        Object value = null;
        // The value is fetched only for the "service.extItf" property. A single string is wrapped
        // in a one-element array and also pushed into the extItf entry. Other properties, and
        // non-string extItf values, go to the base class.
        if ("service.extItf".equalsIgnoreCase(propName) && (value = DesignerModelUtil.getProperty(properties, propName)) instanceof String) {
            JSONArray arr = new JSONArray();
            arr.add(value);
            setProperty(PLUGINENTRY, arr);
            return arr;
        }
        return super.getInitPropValue(properties, propName);
    }

    /**
     * 监听控件事件点击事件并进行处理
     *
     * @param evt
     */
    public void click(EventObject evt) {
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case ENTRYBILLNAME:
                // 业务实体下拉
                showPageForEntryBill();
                break;
            case EXECUTOR:
                // 服务执行人选择
                showSelectExecutorWindow();
                break;
            default:
                super.click(evt);
                break;
        }
    }

    /**
     * 工具条点击事件
     *
     * @param evt
     */
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case ADDBTN:// 增加按钮触发扩展插件
                addOrUpdateExternalInterface(false);
                break;
            case MODIFYBTN:// 修改按钮触发扩展插件
                addOrUpdateExternalInterface(true);
                break;
            default:
                super.itemClick(evt);
                break;
        }
    }

    private void addOrUpdateExternalInterface(boolean update) {
        String entityId = null;
        Integer focusRow = null;
        String value = null;
        if (update) {
            EntryGrid grid = (EntryGrid) this.getControl(PLUGINENTRY);
            focusRow = grid.getEntryState().getFocusRow();
            // Modify needs both a selected row and a valid focus row. The focus index is cached so
            // setPluginEntryValue overwrites that row, and the current implementation is passed to
            // the dialog as its starting value.
            if ((grid.getSelectRows().length > 0) && (focusRow.intValue() > -1)) {
                value = (String) this.getModel().getValue(EXTITF_IMPLEMENTATION);
                getPageCache().put(FOCUS_ROWINDEX, String.valueOf(focusRow));
            } else {
                getView().showTipNotification(
                        ResManager.loadKDString("请选中一行再进行操作", "WorkflowAutoTaskConfigurePlugin_2", "bos-wf-formplugin"),
                        2000);
                return;
            }
        } else {
            // In add mode the stale index from an earlier modify is cleared, so the callback
            // appends a new row instead.
            getPageCache().remove(FOCUS_ROWINDEX);
        }
        JSONObject properties = getCellProperties();
        // The node's own service.entityId wins. When it is empty, the process-level entraBillId is
        // used.
        entityId = (String) BpmnModelUtil.getProperty(properties, "service.entityId");
        if (WfUtils.isEmpty(entityId)) {
            JSONObject processProps = getProcessProperties();
            entityId = (String) processProps.get("entraBillId");
        }
        // The dialog offers only class, script and operation interface types. The selected value
        // returns through closedCallBack.
        DesignerPluginUtil.openExternalInterface(getView(), this,
                ExternalInterfaceUtil.getTypes(new String[]{"class", "script", "operation"}), entityId, value);
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null result leaves everything unchanged, and the base class callback is not called
        // either.
        if (null == returnData) {
            return;
        }
        switch (actionId) {
            case "externalInterface":
                // 扩展接口
                setPluginEntryValue(returnData);
                break;
            case ENTRYBILLNAME:
                // 业务实体
                setCloseDataForEntryBill(returnData);
                break;
            case REFERFILTER:
                // 选择服务执行人
                setCloseDataForExecutor(returnData);
                break;
            default:
                super.closedCallBack(evt);
                break;
        }
    }

    /**
     * 上面实体页面 删除关联数据
     *
     * @param returnData
     */
    private void setCloseDataForEntryBill(Object returnData) {
        if (null != returnData && returnData instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) returnData;
            IDataModel model = getModel();
            model.setValue("entityname", data.get("name"));
            String entityId = (String) data.get("id");
            // Both the id and the display name are written to the node's properties as well as to
            // the model, so the chosen entity is kept with the node.
            setProperties(ENTRYBILLID, entityId, ENTRYBILLNAME, data.get("name"));
            model.setValue(ENTRYBILLID, entityId);
            EntryGrid grid = (EntryGrid) this.getControl(PLUGINENTRY);
            JSONArray rowVals = new JSONArray();
            int count = getModel().getEntryRowCount(PLUGINENTRY);
            // After an entity change, the extItf entry is rebuilt without operation-type rows. For
            // example, rows [class A, operation B, script C] become [A, C]. An empty entry is left
            // untouched.
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    DynamicObject obj = getModel().getEntryRowEntity(PLUGINENTRY, i);
                    String val = (String) obj.get(getEntryFieldKey(PLUGINENTRY, "implementation"));
                    String type = ExternalInterfaceUtil.getExtItfType(val);
                    if (!"operation".equals(type)) {
                        rowVals.add(val);
                    }
                }
                // The old rows must be deleted first, because initEntryGridValue writes its values
                // at indices 0..n-1 of the rows it creates.
                getModel().deleteEntryData(PLUGINENTRY);
                initEntryGridValue(grid, rowVals);// 重新设置值(是为了保持视图和模型一致)
            }
        }
    }

    /**
     * 选择服务执行人回调
     * @param returnData
     */
    private void setCloseDataForExecutor(Object returnData) {
        // The result is a JSON string whose showName is displayed. The whole string is kept as a
        // node property, so later openings of the picker can restore the selection.
        String selectInfoStr = (String)returnData;
        if(selectInfoStr != null) {
            JSONObject selectInfoObject = JSONObject.parseObject(selectInfoStr);
            String showName = selectInfoObject.getString("showName");
            this.getModel().setValue(EXECUTOR, showName);
            this.setProperty(EXECUTOR, selectInfoStr);
        }
    }

    // 选中后保存的是： id、class、script 或者 operation
    protected JSONArray getEntryGridValue(EntryGrid grid) {
        // Each grid row is reduced to its implementation string, and rows without one are skipped.
        // For example, [{implementation:"x", implementationtype:"t"}, {}] yields ["x"].
        JSONArray arr = super.getEntryGridValue(grid);
        JSONArray rowVals = new JSONArray();
        if((arr != null) && (arr.size() > 0)) {
            int size = arr.size();
            for(int i = 0; i < size; i++) {
                JSONObject item = arr.getJSONObject(i);
                Object implementation = item.get("implementation");
                if(implementation != null) {
                    rowVals.add(implementation);
                }
            }
        }
        return rowVals;
    }

    private void showPageForEntryBill() {
        // The ENTRYBILLNAME key passed here matches the closedCallBack case that applies the
        // chosen entity.
        DesignerModelUtil.openSelectEntitiesPage(getView(), this, ENTRYBILLNAME);
    }

    private void setPluginEntryValue(Object returnData) {
        IDataModel model = getModel();
        String row = getPageCache().get(FOCUS_ROWINDEX);
        // A cached index from a modify click selects the row to overwrite; without one, a new row
        // is appended and its index used.
        int rowIndex = WfUtils.isNotEmpty(row) ? Integer.parseInt(row) : model.createNewEntryRow(PLUGINENTRY);
        // The type column is derived from the returned string itself, so the type and
        // implementation columns stay consistent.
        model.setValue(getEntryFieldKey(PLUGINENTRY, "implementationtype"),ExternalInterfaceUtil.getExtItfTypeName((String)returnData),rowIndex);
        model.setValue(getEntryFieldKey(PLUGINENTRY, "implementation"),(String) returnData,rowIndex);
    }

    protected Object getEntryFieldShowValue(String property, Object value) {
        if("implementation".equals(property)) {
            // The stored implementation string is shown in the form ExternalInterfaceUtil formats
            // for display.
            return ExternalInterfaceUtil.getFormattedShowValue((String)value);
        }
        return super.getEntryFieldShowValue(property, value);
    }

    protected void initEntryGridValue(EntryGrid grid, JSONArray array) {
        int size = array.size();
        // An empty array creates no rows.
        if(size < 1) {
            return;
        }
        IDataModel model = getModel();
        String obj = null;
        // All rows are created in one batch and then filled by index 0..size-1, which assumes the
        // entry was empty beforehand. An element that is not a String leaves its row created but
        // blank.
        model.batchCreateNewEntryRow(grid.getKey(), size);
        for(int i = 0; i < size; i++) {
            if(array.get(i) instanceof String) {
                obj = (String)array.get(i);
                model.setValue(getEntryFieldKey("extItf", "implementationtype"), ExternalInterfaceUtil.getExtItfTypeName(obj), i);
                model.setValue(getEntryFieldKey("extItf", "implementation"), obj, i);
                model.setValue(EXTITF_IMPLEMENTATION_SHOWVALUE, ExternalInterfaceUtil.getFormattedShowValue(obj), i);
            }
        }
    }

    /**
     * 页签切换
     *
     * @param evt
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        final String key = evt.getTabKey();
        // Tabs other than these two need no lazy loading here.
        if (TAB_MESSAGE.equals(key)) {
            // 加载消息通知
            loadMessagePage();
        } else if (TAB_NODECONTROL.equals(key)) {
            // 加载节点处理方式
            loadControlPage();
        }
    }

    /**
     * 加载消息通知panel
     */
    protected void loadMessagePage() {
        String pageId = getPageCache().get(KEY_MESSAGE_PAGEID);
        // The form is embedded only on the first selection of the tab. The cached page id stops it
        // being embedded again on later selections.
        if (pageId == null) {
            pageId = showFormInTabContainer("wf_msgnotify_configure", MESSAGE_PANEL);
            getPageCache().put(KEY_MESSAGE_PAGEID, pageId);
        }
    }

    /**
     * 加载节点处理方式panel
     */
    protected void loadControlPage() {
        String pageId = getPageCache().get(KEY_CONTROL_PAGEID);
        if (pageId == null) {
            pageId = showFormInTabContainer("wf_notifytask_nodecontr", CONTROL_PANEL);
            getPageCache().put(KEY_CONTROL_PAGEID, pageId);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // All three keys are cleared so a reopened form loads its tabs again and starts without a
        // stale modify row.
        getPageCache().remove(FOCUS_ROWINDEX);
        getPageCache().remove(KEY_MESSAGE_PAGEID);
        getPageCache().remove(KEY_CONTROL_PAGEID);
    }

    private void showSelectExecutorWindow() {
        String name = ResManager.loadKDString("服务执行人", "WorkflowAutoTaskConfigurePlugin_3", "bos-wf-formplugin");
        String modelJson = this.getModelJsonString();
        JSONObject properties = this.getCellProperties();
        // The entity is resolved the same way as for extension interfaces: the node's entity
        // first, then the process's entraBillId.
        String entityId = (String) BpmnModelUtil.getProperty(properties, "service.entityId");
        if (WfUtils.isEmpty(entityId)) {
            JSONObject processProps = this.getProcessProperties();
            entityId = (String) processProps.get("entraBillId");
        }
        String entityNumber = MetadataDao.getEntityNumberById(entityId);
        FilterDimemsionParam params = new FilterDimemsionParam();
        // The picker is limited to the bos_user dimension, and its context is the node's entity
        // number and the model JSON.
        params.setFilterDimension("bos_user");
        params.setControlName(name);
        params.setModelJson(modelJson);
        params.setEntityNumber(entityNumber);
        String executorJson = (String)DesignerModelUtil.getProperty(properties, "serviceExecutor");
        // Any previously saved executor is passed in so the picker opens with that selection.
        putSelectExecutorParams(params, executorJson);
        WfCustomReportRelationUtil.openWindow(this, params);
    }

    private void putSelectExecutorParams(FilterDimemsionParam params, String executorJson) {
        // With no saved executor, the picker opens without a preselection.
        if(WfUtils.isEmpty(executorJson)) {
            return;
        }
        JSONObject exeObject = JSONObject.parseObject(executorJson);
        String radioOption = exeObject.getString("selectType");
        String field = exeObject.getString("showName");
        String info = exeObject.getString("parseInfo");
        // A preselection is set only when both showName and parseInfo are present; selectType is
        // passed as is, even if absent.
        if(WfUtils.isNotEmpty(field) && WfUtils.isNotEmpty(info)) {
            params.setSelectInfo(radioOption, field, info);
        }
    }

    /**
     * 初始化自定控件值
     */
    private void initControlFieldValue() {
        JSONObject properties = getCellProperties();
        // EXECUTOR is not "service.extItf", so this goes through the base class lookup. The result
        // is the JSON string saved by setCloseDataForExecutor.
        String executorStr = (String) this.getInitPropValue(properties, EXECUTOR);
        if(WfUtils.isNotEmpty(executorStr)) {
            JSONObject executor = JSONObject.parseObject(executorStr);
            // An empty or null JSON object leaves the executor field blank.
            if (executor != null && !executor.isEmpty()) {
                this.getModel().setValue(EXECUTOR, executor.get("showName"));
            }
        }
    }
}
