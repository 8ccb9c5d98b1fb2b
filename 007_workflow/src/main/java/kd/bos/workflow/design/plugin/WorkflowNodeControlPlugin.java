/*
 * Drives the node-control page of the workflow designer, where a node's skip condition, timeout
 * rules, fork and join panels and the copy-to settings for unmatched people are edited. After new
 * data is created, the current cell's properties JSON is read once and loaded into form fields and
 * panel visibility. Clicks open modal pages, and closedCallBack writes each page's result back to
 * both the form field and the cell property through setProperty. propertyChanged routes field
 * edits to the same properties. itemId, stencilType and modelType come from the base class, and a
 * page-cache key carries the grid row from opening the operation page to its callback.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.design.util.ConditionalRuleUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.ExpireOperationUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

public class WorkflowNodeControlPlugin extends AbstractWorkflowConfigurePlugin {
	/**
	 * Camel-case values such as this one are paths inside the cell properties JSON, read with
	 * DesignerModelUtil.getProperty. The lower-case values below are the keys of fields and
	 * controls on this form.
	 */
	private static final String PROPERTY_ENTITY_NUMBER = "entityNumber";
	private static final String PROPERTY_EXPIRE_MODEL = "expireModel";
	private static final String PROPERTY_SKIP_CONDITION = "skipCondition";
	private static final String SKIPCONDITION = "skipcondition";
	private static final String EXPIREMODEL_PANEL = "expiremodel_panel";
	private static final String TIMECONTROLS_ID = "timecontrols_id";
	private static final String SV_TIMECONTROLS_OPERATION = "sv_timecontrols_operation";
	private static final String TIMECONTROLS_OPERATION = "timecontrols_operation";
	private static final String TIMECONTROLS = "timecontrols";
	/**
	 * Page-cache key holding the timecontrols row whose operation page is open, stored as a string
	 * such as "2" and removed again in setTimeControlOperation.
	 */
	private static final String TIMECONTROLS_INDEX = "timecontrolsIndex";
	private static final String EXPIRETIME_EXPRESSION = "expiretime_expression";
	private static final String EXPIRETIME_PLUGIN = "expiretime_plugin";
	private static final String EXPIRETIME_FIXEDVALUE = "expiretime";
	private static final String TIMEUNIT = "timeunit";
	private static final String EXPIRETYPE = "expiretype";
	private static final String TIMECONTROLS_DURATION = "timecontrols_duration";
	private static final String TIMECONTROLS_CONTROLTYPE = "timecontrols_controltype";
	private static final String EXPIREBTN = "expirebtn";
	/**
	 * Key inside the expireModel JSON. It holds a fixed time such as "15h", an expression wrapped
	 * as "${...}", or a plugin value, depending on the expire type.
	 */
	private static final String EXPIRETIME = "expireTime";

	private static final String FORK = "fork";
	protected static final String JOIN = "join";
	private static final String OUTSET_PANEL = "outset_panel";
	private static final String INSET_PANEL = "inset_panel";
	private static final String LEAVEWHENALLMEET = "leavewhenallmeet";
	private static final String PASSTYPEPANEL = "passtypepanel";
	private static final String OUTSET = "outset";
	private static final String CIRCULATEWHENMATCH = "circulatewhenmatch";
	private static final String FP_CIRCULATESETTING = "fp_circulatesetting";
	// 抄送 未匹配人员
	private static final String CIRCULATE = "circulate";
	private static final String SHOWTEXT = "showtext";

    @Override
    public void initialize() {
        super.initialize();
        addExclusiveProperty(SKIPCONDITION, EXPIRETIME_EXPRESSION, EXPIRETIME_PLUGIN, CIRCULATE);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key registered here has its own case in click, so a new clickable field needs both
        // a listener here and a case there.
        addClickListeners(SKIPCONDITION, SV_TIMECONTROLS_OPERATION, CIRCULATE, EXPIRETIME_EXPRESSION, EXPIRETIME_PLUGIN);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The properties are read once and passed to each initializer. initSkipCondition can move
        // a value inside this same object, so it runs first.
        JSONObject properties = getCellProperties();
        initSkipCondition(properties);
        initExpireControl(properties);
        initOutSetPanel(properties);
        initCirculateSetting(properties);
    }

    private void initOutSetPanel(JSONObject properties) {
        // An absent fork flag is treated as false and hides the out-set panel. The pass-type panel
        // shows only for "leavewhenallmeet" on a "WorkflowModel", the same rule the FORK and
        // OUTSET cases of propertyChanged apply, so a change to it must be made in all three
        // places.
        Object enableOutSet = DesignerModelUtil.getProperty(properties, FORK);
        if (enableOutSet!=null && (Boolean) enableOutSet) {
            getView().setVisible(Boolean.TRUE, OUTSET_PANEL);
            Object outset = DesignerModelUtil.getProperty(properties, OUTSET);
            if (LEAVEWHENALLMEET.equals(outset) && "WorkflowModel".equals(modelType)) {
                getView().setVisible(Boolean.TRUE, PASSTYPEPANEL);
            } else {
                getView().setVisible(Boolean.FALSE, PASSTYPEPANEL);
            }
        } else {
            getView().setVisible(Boolean.FALSE, OUTSET_PANEL);
        }

        Object enableInSet = DesignerModelUtil.getProperty(properties, JOIN);
        if (enableInSet!=null && (Boolean) enableInSet) {
            getView().setVisible(Boolean.TRUE, INSET_PANEL);
        } else {
            getView().setVisible(Boolean.FALSE, INSET_PANEL);
        }
    }

    private void initSkipCondition(JSONObject properties) {
        // 初始化跳过条件相关信息
        JSONObject skipCondition = (JSONObject) DesignerModelUtil.getProperty(properties, PROPERTY_SKIP_CONDITION);
        if (skipCondition != null && !skipCondition.isEmpty()) {
            getModel().setValue(SKIPCONDITION, ConditionalRuleUtil.getShowText(skipCondition));
        } else {
            skipCondition = (JSONObject) DesignerModelUtil.getProperty(properties, "control.skipCondition");
            if (skipCondition != null) {
                deleteProperties(itemId, "control.skipCondition");
                setProperty(properties, PROPERTY_SKIP_CONDITION, skipCondition);
            }
        }
    }

    private void initExpireControl(JSONObject properties) {
        JSONObject expireJson = (JSONObject) DesignerModelUtil.getProperty(properties, PROPERTY_EXPIRE_MODEL);
        // A node without an expireModel keeps the form's default expire fields and panel state.
        if (expireJson == null) {
            return;
        }
        //控制超时面板显示
        boolean expireBtn = expireJson.getBooleanValue(EXPIREBTN);
        getView().setVisible(expireBtn, new String[] { EXPIREMODEL_PANEL });
        //判断是固定值还是expression/plugin
        String expireType = expireJson.getString("expireType");
        String expireTime = expireJson.getString(EXPIRETIME);
        // matches() tests the whole string, so only digits followed by one of d, h or m count as
        // fixed. For "15h", index is 2, unit is "h" and value is "15". Strings such as "${x}" or
        // "1.5h" fall to the stored expire type instead.
        if (WfUtils.isNotEmpty(expireTime) && expireTime.matches("[0-9]+[dhm]")) {
            switchTimeControlMode("fixedValue");
            int index = expireTime.length() - 1;
            String unit = expireTime.substring(index);
            String value = expireTime.substring(0, index);
            getModel().setValue(TIMEUNIT, unit);
            getModel().setValue(EXPIRETYPE, "fixedValue");
            getModel().setValue(EXPIRETIME_FIXEDVALUE, value);
        } else {
            // The stored expression is shown as is, while a plugin value is shown in its formatted
            // form. An empty type shows the expression field cleared. A null type matches no
            // branch here or in switchTimeControlMode, so nothing changes.
            switchTimeControlMode(expireType);
            if ("expression".equals(expireType)) {
                getModel().setValue(EXPIRETIME_EXPRESSION, expireTime);
            } else if ("plugin".equals(expireType)) {
                getModel().setValue(EXPIRETIME_PLUGIN, ExternalInterfaceUtil.getFormattedShowValue(expireTime));
            } else if ("".equals(expireType)) {
                getModel().setValue(EXPIRETIME_EXPRESSION, null);
            }
        }
        //页面控制
        Object timeControls = expireJson.get("timeControls");
        // Row i of the array is taken to be row i of the grid. Each row whose control type is
        // "onDuration" gets its duration cell disabled, as timeControlTypeChanged does when the
        // type is picked.
        if (timeControls instanceof JSONArray) {
            JSONArray ja = (JSONArray) timeControls;
            for (int i = 0; i < ja.size(); i++) {
                JSONObject o = (JSONObject) ja.get(i);
                String controltype = (String) o.get("controltype");
                if (WfUtils.isNotEmpty(controltype) && controltype.equals("onDuration")) {
                    getView().setEnable(Boolean.FALSE, i, TIMECONTROLS_DURATION);
                }
            }
        }
    }

    private void initCirculateSetting(JSONObject properties) {
        // The same flag fills the checkbox and sets whether the circulate-setting panel is
        // visible.
        Boolean circulateWhenMatch =(Boolean) DesignerModelUtil.getProperty(properties, "circulateModel.circulateWhenMatch");
        getModel().setValue(CIRCULATEWHENMATCH, circulateWhenMatch);
        getView().setVisible(circulateWhenMatch, new String[]{FP_CIRCULATESETTING});
        // 抄送 未匹配人员
        Object circulateObject = DesignerModelUtil.getProperty(properties, "circulateModel.circulate");
        if(!WfUtils.isEmptyString(circulateObject)){
            JSONObject circulate = (JSONObject) circulateObject;
            // The stored showtext is a map keyed by language, and the entry for the current
            // language becomes the field text.
            getModel().setValue(CIRCULATE, ((JSONObject) circulate.get(SHOWTEXT)).get(Lang.get().toString()));
        }
    }

    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        // The two expiry-time cases use these properties. The skip-condition case reads the cell
        // properties again for its own call.
        JSONObject properties = getCellProperties();
        switch (ctrl.getKey()) {
            case SKIPCONDITION:
                // The scheme id and default-scheme flag are copied from the IDE page cache into
                // this form's custom params before the rule page opens. The result comes back
                // through closedCallBack's SKIPCONDITION case.
                getView().getFormShowParameter().setCustomParam("isDefaultScheme",
                        getIdeViewPageCacheData("isDefaultScheme"));
                getView().getFormShowParameter().setCustomParam("schemeId", getIdeViewPageCacheData("schemeId"));
                DesignerPluginUtil.openConditionalRule(getView(), this, getCellProperties(), getModelJsonString(),
                    itemId, ConditionalRuleType.skip, PROPERTY_SKIP_CONDITION, SKIPCONDITION);
                break;
            case SV_TIMECONTROLS_OPERATION:
                openTimeControlOperationPage();
                break;
            // 抄送 未匹配人员
            case CIRCULATE:
                openCirculateSettingPage();
                break;
            case EXPIRETIME_PLUGIN:
                showPageForExpiretime(properties, getModelJsonString());
                break;
            case EXPIRETIME_EXPRESSION:
                // 打开表达式选择页面
                showPageForExpression(properties, getModelJsonString());
                break;
            default:
                super.click(evt);
                break;
        }
    }

    private void showPageForExpression(JSONObject properties, String modelJson) {
        // A BillTask node takes its source entity and matching error text instead. With no entity
        // number, a tip is shown and no page opens.
        String entityNumber = properties.getString(PROPERTY_ENTITY_NUMBER);
        String errorInfo = WFMultiLangConstants.getNodeBillNotNull();
        if ("BillTask".equals(stencilType)) {
            entityNumber = properties.getString("sourceEntityNumber");
            errorInfo = WFMultiLangConstants.getBillTaskSourceBillNotNull();
        }
        if (WfUtils.isEmpty(entityNumber)) {
            getView().showTipNotification(errorInfo);
            return;
        }
        Map<String, Object> content = new HashMap<String, Object>();
        content.put("bpmnModel", modelJson);
        content.put("entityNumber", entityNumber);
        content.put("ruleType", ConditionalRuleType.skip);
        content.put("fromSubjectModelAndApp", "fromSubjectModelAndApp");
        FormShowParameter parameter = new FormShowParameter();
        // The "expression" action id routes the result to setExpiretime.
        parameter.setCloseCallBack(new CloseCallBack(this, "expression"));
        parameter.setFormId("wf_valueexpression");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(content);
        parameter.setCustomParam("filter", "number");
        //回显
        JSONObject expireModel = (JSONObject) properties.get(PROPERTY_EXPIRE_MODEL);
        Object expireTime = expireModel.get(EXPIRETIME);
        if (expireTime != null) {
            String expireTimeStr = (String) expireTime;
            // The stored "${...}" wrapper is stripped before display, so "${a.b}" is shown as
            // "a.b". setExpiretime adds the wrapper back when the page returns.
            String value = expireTimeStr.replace("$","").replace("{","").replace("}","");
            parameter.setCustomParam("expression", value);//表达的显示回显
        }
        showForm(parameter);
    }

    private void showPageForExpiretime(JSONObject properties, String modelJson) {
        try {
            // Only class and script interfaces are offered, and the current expireTime is passed
            // as the starting value. Its result returns under the "externalInterface" action. Any
            // failure is logged and the page is simply not opened.
            String types = ExternalInterfaceUtil.getTypes(new String[] { "class", "script" });
            JSONObject expireJson = (JSONObject)DesignerModelUtil.getProperty(properties, PROPERTY_EXPIRE_MODEL);
            String value = (String)DesignerModelUtil.getProperty(expireJson, EXPIRETIME);
            DesignerPluginUtil.openExternalInterface(getView(), this, types, properties.getString("entityId"), value);
        } catch (Exception e) {
            log.error(String.format("初始外部接口相关信息出错--模型转换出错！ %s %s", e.getMessage(), WfUtils.getExceptionStacktrace(e)));
        }
    }

    public void openTimeControlOperationPage() {
        JSONObject properties = getCellProperties();
        AbstractGrid grid = (AbstractGrid)this.getView().getControl(TIMECONTROLS);
        // The operation page edits the grid row that has focus, and that row must already have a
        // control type. The row is saved in the page cache because the close callback has no other
        // way to know which row to update.
        int rowIndex = grid.getEntryState().getFocusRow();
        // 确保先选择控制类型
        Object o = this.getModel().getValue(TIMECONTROLS_OPERATION, rowIndex);
        String controlType = (String)this.getModel().getValue(TIMECONTROLS_CONTROLTYPE, rowIndex);
        if (WfUtils.isEmpty(controlType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择控制类型",
                "WorkflowNodeControlPlugin_1", "bos-wf-formplugin"),3000);
            return;
        }
        this.getPageCache().put(TIMECONTROLS_INDEX, rowIndex + "");
        Object decisionOptions = DesignerModelUtil.getProperty(properties, "decisionOptions");
        Object entityNumber = DesignerModelUtil.getProperty(properties, PROPERTY_ENTITY_NUMBER);
        Map<String, Object> params = new HashMap<>();
        params.put("modelJson", getModelJsonString());
        if ("BillTask".equals(stencilType)) {
            // For a BillTask the fields come from the source entity, and the editor is told to
            // hide the auto-audit option.
            entityNumber = DesignerModelUtil.getProperty(properties, "sourceEntityNumber");
            params.put("hideAutoAudit", Boolean.TRUE);
        }
        params.put("entityNumber", entityNumber);
        params.put("decisionOptions", decisionOptions);
        params.put("controlType", controlType);
        params.put("params", ExpireOperationUtil.getExpireOperation(o, stencilType, controlType));
        showForm(SV_TIMECONTROLS_OPERATION, "wf_expireoperation_edit", params);
    }

    private void openCirculateSettingPage() {
        JSONObject properties = getCellProperties();
        Object entityNumber = DesignerModelUtil.getProperty(properties, PROPERTY_ENTITY_NUMBER);
        // The circulate page gets the whole model JSON and the cell properties as well as the item
        // and scheme data, so it can build its choices without further calls. Its result comes
        // back under the CIRCULATE action.
        Map<String, Object> params = new HashMap<>();
        params.put("modelJson", getModelJsonString());
        params.put("properties", properties);
        params.put("itemId", itemId);
        params.put("entityNumber", entityNumber);
        params.put("stencilType", stencilType);
        params.put("isDefaultScheme", getIdeViewPageCacheData("isDefaultScheme"));
        params.put("schemeId", getIdeViewPageCacheData("schemeId"));
        params.put("needSourceElement", Boolean.TRUE);
        showForm(CIRCULATE, "wf_circulatesetting", params);
    }

    protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        // Cases that call super keep the base class handling of the edit. Cases that don't call
        // super store their own value with setProperty, or store it only in certain states, as the
        // helpers below show.
        switch (propName) {
            case SKIPCONDITION:
                skipConditionChanged(newValue);
                break;
            case EXPIREBTN:
                switchExpirePanelState(newValue);
                break;
            case EXPIRETIME_EXPRESSION:
            case EXPIRETIME_PLUGIN:
                expireTimeChanged(newValue);
                break;
            case TIMEUNIT:
                // super runs first so the unit edit is handled by the base class before the
                // combined time is written from the current field values.
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                fixedExpireTimeChanged();
                break;
            case EXPIRETIME_FIXEDVALUE:
                fixedExpireTimeChanged();
                break;
            case TIMECONTROLS_CONTROLTYPE:
                timeControlTypeChanged(propName, newValue, oldValue, rowIndex);
                break;
            // 并行
            case FORK:
                // The new value is cast directly to Boolean and drives the panel visibility. The
                // pass-type panel is re-checked only when fork is turned on.
                getView().setVisible((Boolean)newValue, OUTSET_PANEL);
                if ((Boolean)newValue) {
                    String value = (String) getModel().getValue(OUTSET);
                    if (LEAVEWHENALLMEET.equals(value) && "WorkflowModel".equals(modelType)) {
                        getView().setVisible(Boolean.TRUE, PASSTYPEPANEL);
                    } else {
                        getView().setVisible(Boolean.FALSE, PASSTYPEPANEL);
                    }
                }
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            case JOIN:
                getView().setVisible((Boolean)newValue, INSET_PANEL);
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            case OUTSET:
                // The value is read from the model rather than from newValue, following the same
                // pass-type rule as initOutSetPanel.
                String val = (String) getModel().getValue(OUTSET);
                if (LEAVEWHENALLMEET.equals(val) && "WorkflowModel".equals(modelType)) {
                    getView().setVisible(Boolean.TRUE, PASSTYPEPANEL);
                } else {
                    getView().setVisible(Boolean.FALSE, PASSTYPEPANEL);
                }
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            // 抄送未匹配人员
            case CIRCULATEWHENMATCH:
                switchCirculatePanelState(newValue);
                break;
            case EXPIRETYPE:
                switchTimeControlMode(newValue);
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
            default:
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
        }

    }

    private void expireTimeChanged(Object newValue) {
        // Only clearing is stored here, which also empties expireTime. Non-empty values are stored
        // only when a dialog returns, through setExpiretime or setCloseDataForexpireTimePlugin.
        if (WfUtils.isEmptyString(newValue)) {
            setProperty(EXPIRETIME, newValue);
        }
    }

    /**
     * A fixed time is kept with its unit ("2" hours as "2h"), the form the engine and the page read; without a time
     * or a unit it is kept empty.
     */
    private void fixedExpireTimeChanged() {
        Object value = getModel().getValue(EXPIRETIME_FIXEDVALUE);
        Object unit = getModel().getValue(TIMEUNIT);
        // Acting only in fixedValue mode keeps edits to the hidden fixed fields from overwriting
        // an expression or plugin time. For example, "3" with "d" stores "3d", and a missing unit
        // stores "".
        if ("fixedValue".equals(getModel().getValue(EXPIRETYPE))) {
            setProperty(EXPIRETIME, WfUtils.isNotEmptyString(value) && WfUtils.isNotEmptyString(unit) ? value.toString() + unit : "");
        }
    }

    private void switchTimeControlMode(Object newValue) {
        // Each mode shows one input and hides the other two, and the hidden fields' model values
        // are set to null. An empty string is handled like "expression", and any other value, null
        // included, changes nothing.
        if ("plugin".equals(newValue)) {
            getView().setVisible(Boolean.FALSE, new String[] { EXPIRETIME_EXPRESSION, EXPIRETIME_FIXEDVALUE });
            getView().setVisible(Boolean.TRUE, new String[] { EXPIRETIME_PLUGIN });
            getModel().setValue(EXPIRETIME_FIXEDVALUE, null);
            getModel().setValue(EXPIRETIME_EXPRESSION, null);
        } else if ("expression".equals(newValue) || "".equals(newValue)) {
            getView().setVisible(Boolean.FALSE, new String[] { EXPIRETIME_PLUGIN, EXPIRETIME_FIXEDVALUE });
            getView().setVisible(Boolean.TRUE, new String[] { EXPIRETIME_EXPRESSION });
            getModel().setValue(EXPIRETIME_FIXEDVALUE, null);
            getModel().setValue(EXPIRETIME_PLUGIN, null);
        } else if ("fixedValue".equals(newValue)) {
            getView().setVisible(Boolean.FALSE, new String[] { EXPIRETIME_PLUGIN, EXPIRETIME_EXPRESSION });
            getView().setVisible(Boolean.TRUE, new String[] { EXPIRETIME_FIXEDVALUE });
            getModel().setValue(EXPIRETIME_EXPRESSION, null);
            getModel().setValue(EXPIRETIME_PLUGIN, null);
        }
    }

    private void skipConditionChanged(Object newValue) {
        // A blank or whitespace-only value clears the stored condition. A non-empty condition is
        // only stored from the rule page's result in setCloseSkipCondition.
        if (newValue == null || "".equals(newValue.toString().trim())) {
            setProperty(SKIPCONDITION, null);
        }
    }

    private void switchExpirePanelState(Object newValue) {
        // The new value is cast to Boolean, shows or hides the expire panel and is stored as the
        // node's expirebtn property.
        getView().setVisible((Boolean)newValue, EXPIREMODEL_PANEL);
        setProperty(EXPIREBTN, newValue);
    }

    private void timeControlTypeChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        // 选择 onDuration 控制类型时清空并禁用时长
        Object expireControlType = this.getModel().getValue(TIMECONTROLS_CONTROLTYPE, rowIndex);
        if (WfUtils.isEmptyString(expireControlType) || !"onDuration".equals(expireControlType)) {
            getView().setEnable(Boolean.TRUE, rowIndex, TIMECONTROLS_DURATION);
        } else {
            getModel().setValue(TIMECONTROLS_DURATION, null, rowIndex);
            getView().setEnable(Boolean.FALSE, rowIndex, TIMECONTROLS_DURATION);
        }
        // 判断操作是否存在且为“发送”，若是，清空“发送”操作
        Object val = getModel().getValue(SV_TIMECONTROLS_OPERATION, rowIndex);
        // The check compares the shown operation text with the localized word for "send". On a
        // match, both the shown name and the stored JSON of the row's operation are cleared.
        if(WfUtils.isNotEmptyString(val) && val.toString()
            .contains(ResManager.loadKDString("发送","WorkflowNodeControlPlugin_2","bos-wf-formplugin"))){
            this.getModel().setValue(SV_TIMECONTROLS_OPERATION, "",rowIndex);
            this.getModel().setValue(TIMECONTROLS_OPERATION, "",rowIndex);
        }
        super.propertyChanged(propName, newValue, oldValue, rowIndex);
    }

    private void switchCirculatePanelState(Object newValue) {
        getView().setVisible((Boolean)newValue, FP_CIRCULATESETTING);
        setProperty(CIRCULATEWHENMATCH, newValue);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // A null result ends handling for every action, including those passed to super, so a page
        // closed without data changes nothing.
        if (returnData == null) {
            return;
        }
        String actionId = evt.getActionId();
        switch (actionId) {
            case SKIPCONDITION:
                setCloseSkipCondition((Map<String, Object>) returnData);
                break;
            case SV_TIMECONTROLS_OPERATION:
                setTimeControlOperation(returnData);
                break;
            // 抄送 未匹配人员
            case CIRCULATE:
                setCloseBackForCirculate(returnData);
                break;
            case "externalInterface":
                setCloseDataForexpireTimePlugin(returnData);
                break;
            case "expression":
                setExpiretime((Map<String, Object>) returnData);
                break;
            default:
                super.closedCallBack(evt);
                break;
        }
    }

    private void setExpiretime(Map<String, Object> m) {
        // An expression is taken only when both "expression" and "prop" are present. It is wrapped
        // as "${...}", so "a.b" becomes "${a.b}", and written both to the field and to expireTime.
        if (m != null && !WfUtils.isNullObject(m.get("expression")) && WfUtils.isNotEmptyString(m.get("prop"))) {
            String expression = "${" + m.get("expression") + "}";
            getModel().setValue(EXPIRETIME_EXPRESSION, expression);
            setProperty(EXPIRETIME, expression);
        }
    }

    private void setCloseDataForexpireTimePlugin(Object returnData) {
        if (returnData != null) {
            // The field shows the formatted text, while the returned string is stored unchanged as
            // expireTime.
            getModel().setValue(EXPIRETIME_PLUGIN, ExternalInterfaceUtil.getFormattedShowValue((String) returnData));
            setProperty(EXPIRETIME, returnData);
        }
    }

    private void setTimeControlOperation(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) returnData;
            // The row index must have been cached by openTimeControlOperationPage first. It is
            // removed once read, so each result updates only the row that opened the page.
            int focus = Integer.parseInt(this.getPageCache().get(TIMECONTROLS_INDEX));
            this.getPageCache().remove(TIMECONTROLS_INDEX);
            // The whole result map is kept as JSON in the operation field, and its "name" is what
            // the grid shows.
            this.getModel().setValue(TIMECONTROLS_OPERATION, SerializationUtils.toJsonString(m), focus);
            this.getModel().setValue(SV_TIMECONTROLS_OPERATION, m.get("name"), focus);
        }
    }

    private void setCloseBackForCirculate(Object returnData){
        if(returnData instanceof  Map){
            Map<String, Object> circulateData = (Map<String, Object>) returnData;
            // The display text is the current-language entry of the returned showtext, while the
            // whole returned map is stored as the property.
            getModel().setValue(CIRCULATE, DesignerPluginUtil.getLocaleValue(circulateData.get(SHOWTEXT)));
            setProperty(CIRCULATE, circulateData);
        }
    }

    protected Object getEntryFieldShowValue(String property, Object value) {
        // An operation map in the grid is shown by its "name" only.
        if ("operation".equals(property) && value instanceof Map) {
            Map<String, Object> m = (Map<String, Object>)value;
            return m.get("name");
        }
        return super.getEntryFieldShowValue(property, value);
    }

    protected Object getGridCellVal(String name, DynamicObject dynObj) {
        // The operation cell holds a JSON string, which is turned back into a Map here. This
        // reverses the serialization done in setTimeControlOperation.
        if (TIMECONTROLS_OPERATION.equals(name) && dynObj.get(name) != null
            && WfUtils.isNotEmpty(dynObj.get(name).toString())) {
            return SerializationUtils.fromJsonString(dynObj.get(name).toString(), Map.class);
        }
        return super.getGridCellVal(name, dynObj);
    }

    private void setCloseSkipCondition(Map<String, Object> evtData) {
        // An empty map from the rule page means the condition was removed, so both the field and
        // the property are set to null.
        if (evtData.isEmpty()) {
            getModel().setValue(SKIPCONDITION, null);
            setProperty(SKIPCONDITION, null);
            return;
        }
        getModel().setValue(SKIPCONDITION, DesignerPluginUtil.getLocaleValue(evtData.get(SHOWTEXT)));
        setProperty(SKIPCONDITION, evtData);
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        // For the timecontrols grid, a list-element id is written into the first of the added rows
        // before the base class handles the event.
        if (TIMECONTROLS.equals(e.getEntryProp().getName())) {
            RowDataEntity data = e.getRowDataEntities()[0];
            data.getDataEntity().set(TIMECONTROLS_ID, BpmnDiffUtil.getListElementId("timeControls"));
        }
        super.afterAddRow(e);
    }

}
