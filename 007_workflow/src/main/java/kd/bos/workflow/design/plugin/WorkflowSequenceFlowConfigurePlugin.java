/*
 * Drives the workflow designer's property page for a sequence flow (the line between two nodes),
 * moving values between the page's form model and the selected cell's JSON properties. On load,
 * afterCreateNewData fills the condition text, and for "BizFlowModel" models it also fills the
 * bill relationship settings, which only apply when the target node is a "BillTask". Clicks on the
 * rule and plugin fields open dialogs, and closedCallBack routes each result by its action id to
 * an update method that writes the show text to the model and the data to the cell. Field edits
 * pass through propertyChanged, which toggles dependent panels and writes cell properties.
 * updateCellNameForPage rebuilds the cell's label from its name and bill conversion mode.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.graph.model.GraphItem;
import kd.bos.workflow.design.util.ConditionalRuleUtil;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.billconv.BillConvertHelper;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;

/**
 *  流程设计器-转向线属性插件
 *
 */
public class WorkflowSequenceFlowConfigurePlugin extends AbstractWorkflowConfigurePlugin {
    /**
     * Each key serves both as a control or field on the page and as the cell property it is
     * written to through setProperty; CTRL_CONDITIONALRULE and CONDITIONALRULE hold the same
     * string.
     */
    private static final String CTRL_CONDITIONALRULE = "conditionalrule";
    private static final String CONDITIONALRULE = "conditionalrule";
    private static final String DEFAULTFLOW = "defaultflow";
    private static final String BILLCONV_PANEL = "flexbotp";
    private static final String BILLCONV_MODE = "conversionmode";
    private static final String BILLCONV_TYPE = "conversiontype";
    private static final String BILLCONV_METHOD = "conversionmethod";
    private static final String BILLCONV_TIME = "conversiontime";
    private static final String ENABLEDATACONVERGENCE = "enabledataconvergence";
    private static final String TASKCLOSERULE = "taskcloserule";
    private static final String DATACONVERGENCERULE = "dataconvergencerule";
    private static final String AGGREGATETYPE = "aggregatetype";
    private static final String CONDITIONAGGREGATE = "conditionAggregate";
    private static final String AGGREGATETYPEPLAN = "aggregatetypeplan";
    private static final String DATACONVERGENCEPANEL = "dataconvergencepanel";
    private static final String SHOWTEXT = "showtext";
    private static final String AFTEROPERATION = "afteroperation";
    /**
     * The separator is the two characters backslash and n, not a newline character, so the label
     * text carries that literal sequence between name and mode.
     */
    private static final String FORMATSHOWVALUE = "%s\\n%s";
    private static final String ENABLE = "enable";
    private static final String RELATIONTYPE = "relationtype";
    private static final String TARGETBILLRAGE = "targetbillrage";
    /**
     * Cell property whose JSON object holds relationType, plugin, targetbillrage, the conversion
     * settings and the nested taskCloseRule and dataConvergenceRule.
     */
    private static final String BILLRELATIONSHIPMODEL = "billRelationshipModel";
    private static final String FLEXPLUGIN = "flexplugin";
    private static final String PLUGIN = "plugin";
    private static final String BILLRELARELATIONPANEL = "billrelarelationpanel";

    @Override
    public void initialize() {
        super.initialize();
        // Passes the condition rule and data convergence rule keys to the base class's
        // exclusive-property registration.
        this.addExclusiveProperty(CTRL_CONDITIONALRULE, DATACONVERGENCERULE);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These four keys are the ones click handles itself; any other clicked control falls
        // through to the base class.
        this.addClickListeners(CONDITIONALRULE, TASKCLOSERULE, DATACONVERGENCERULE, PLUGIN);
    }

    @Override
    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();

        // On a default flow the condition dialog is not opened: the key matches none of the later
        // branches either, so the click goes to super.click.
        if (CONDITIONALRULE.equals(key) && !(Boolean) getModel().getValue(DEFAULTFLOW)) {

            JSONObject properties = getCellProperties();
            String modelJson = getModelJsonString();

            // The scheme flags come from the designer page cache and are put on this form's show
            // parameter before the rule dialog opens.
            getView().getFormShowParameter().setCustomParam("isDefaultScheme",
                    this.getIdeViewPageCacheData("isDefaultScheme"));
            getView().getFormShowParameter().setCustomParam("schemeId", this.getIdeViewPageCacheData("schemeId"));
            // The last argument "condition" is the action id that closedCallBack later matches to
            // call updateConditionalRule.
            DesignerPluginUtil.openConditionalRule(this.getView(), this, properties, modelJson, this.itemId,
                    ConditionalRuleType.sequenceFlow, CONDITIONALRULE, "condition");

        } else if (TASKCLOSERULE.equals(key)) {
            // The property paths here and below are nested under billRelationshipModel, where the
            // page stores and reads the rules and the engine reads them.
            DesignerPluginUtil.openConditionalRule(this.getView(), this, this.getCellProperties(),
                    this.getModelJsonString(), this.itemId, ConditionalRuleType.taskCloseRule,
                    "billRelationshipModel.taskCloseRule", TASKCLOSERULE);

        } else if (DATACONVERGENCERULE.equals(key)) {
            DesignerPluginUtil.openConditionalRule(this.getView(), this, this.getCellProperties(),
                    this.getModelJsonString(), this.itemId, ConditionalRuleType.dataConvergenceRule,
                    "billRelationshipModel.dataConvergenceRule", DATACONVERGENCERULE);
        } else if (PLUGIN.equals(key)) {
            openPluginPage();
        } else {
            super.click(evt);
        }
    }

    /**
     * Opens the external interface picker for the "findByPlugin" relation type, but only after the
     * target node has a target bill configured.
     */
    private void openPluginPage() {

        try {
            // Limits the selectable interface kinds to "class" and "script".
            String types = ExternalInterfaceUtil.getTypes(new String[] {"class","script"});
            JSONObject properties = getCellProperties();

            String value = null;
            // The current binding is read from billRelationshipModel.plugin so the picker opens
            // with the saved value; it stays null when nothing is saved.
            JSONObject relation = (JSONObject) DesignerModelUtil.getProperty(properties, BILLRELATIONSHIPMODEL);

            if (relation != null) {
                value = relation.getString("plugin");
            }

            // 获取[外部接口绑定]，需要输入目标单据
            String entityId = null;
            // The target bill's entityId is read from the target node's cell; a missing target or
            // cell leaves it null and triggers the tip below.
            GraphItem target = this.getGraphCell().getTarget();
            if (target != null) {
                GraphCell targetCell = this.getGraphCell(target.getResourceId());
                if (targetCell != null) {
                    Map<String, Object> targetProperties = targetCell.getProperties();
                    entityId = (String) targetProperties.get("entityId");
                }
            }

            if (WfUtils.isEmpty(entityId)) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先配置出现线-单据节点-目标单据", "WorkflowSequenceFlowConfigurePlugin_4",
                                "bos-wf-formplugin", new Object[0]));
                return;
            }

            DesignerPluginUtil.openExternalInterface(this.getView(), this, types, entityId, value);

        } catch (Exception e) {
            // Failures are only logged, so the dialog does not open and the user sees no message.
            log.error(
                    String.format("初始外部接口相关信息出错--模型转换出错！ %s %s", e.getMessage(), e.getStackTrace()));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        try {
            // beginInit is paired with initComplete in the finally block, so completion is
            // reported even when loading throws and the error is shown through
            // showInitErrorMessage.
            this.beginInit();
            super.afterCreateNewData(e);
            JSONObject properties = this.getCellProperties();
            if ("BizFlowModel".equals(this.modelType)) {
                // The panel is shown here, but initBillRelationType can hide it again through
                // enableBillRelationAdv when the target is not a bill node.
                this.getView().setVisible(Boolean.TRUE, new String[] {BILLRELARELATIONPANEL});
                initBillRelationType(properties);

            }

            JSONObject conditionRule = (JSONObject) DesignerModelUtil.getProperty(properties, CONDITIONALRULE);
            this.getModel().setValue(CONDITIONALRULE, ConditionalRuleUtil.getShowText(conditionRule));

            Boolean isDefaultFlow = (Boolean) this.getModel().getValue(DEFAULTFLOW);
            // A null defaultflow counts as not default, so the condition field stays enabled.
            this.getView().setEnable(!Boolean.TRUE.equals(isDefaultFlow), new String[] {CONDITIONALRULE});
        } catch (Exception ex) {
            showInitErrorMessage(ex);
        } finally {
            initComplete(WorkflowSequenceFlowConfigurePlugin.class);
        }
    }

    /**
     * 初始化单据关系
     */
    private void initBillRelationType(JSONObject properties) {
        // Every path that does not reach a known relation type falls back to "sameWithPreNode"
        // with both the plugin and conversion panels hidden: no bill target, no saved relationship
        // object, or an unrecognised relationType.
        if (enableBillRelationAdv()) {
            JSONObject billRelationInfo =
                (JSONObject) DesignerModelUtil.getProperty(properties, BILLRELATIONSHIPMODEL);
            if (billRelationInfo != null) {
                String relationType = billRelationInfo.getString("relationType");
                this.getModel().setValue(RELATIONTYPE, relationType);
                if ("findByPlugin".equals(relationType)) {
                    String plugin = billRelationInfo.getString(PLUGIN);
                    if (WfUtils.isNotEmpty(plugin)) {
                        // The plugin property is a JSON string, the same text updatePlugin stores,
                        // and only its "value" key is shown in the field.
                        JSONObject data = (JSONObject) JSONObject.parse(plugin);
                        this.getModel().setValue(PLUGIN, data.getString("value"));
                    }
                    this.getView().setVisible(Boolean.TRUE, new String[] {FLEXPLUGIN});
                    this.getView().setVisible(Boolean.FALSE, new String[] {BILLCONV_PANEL});
                } else if ("queryBotpTargetBills".equals(relationType)) {
                    String rage = billRelationInfo.getString(TARGETBILLRAGE);
                    if (WfUtils.isNotEmpty(rage)) {
                        // The range is stored as comma-separated ids, so "10,20" becomes the array
                        // ["10","20"] for the multi-select field; the TARGETBILLRAGE case in
                        // propertyChanged writes the same format back.
                        this.getModel().setValue(TARGETBILLRAGE, rage.split("\\,"));
                    }
                    this.getView().setVisible(Boolean.FALSE, new String[] {FLEXPLUGIN});
                    this.getView().setVisible(Boolean.FALSE, new String[] {BILLCONV_PANEL});
                } else if ("botpTargetBills".equals(relationType)) {
                    this.getView().setVisible(Boolean.FALSE, new String[] {FLEXPLUGIN});
                    this.getView().setVisible(Boolean.TRUE, new String[] {BILLCONV_PANEL});
                    initBillConverter(billRelationInfo);
                } else {
                    this.getModel().setValue(RELATIONTYPE, "sameWithPreNode");
                    this.getView().setVisible(Boolean.FALSE, new String[] {FLEXPLUGIN});
                    this.getView().setVisible(Boolean.FALSE, new String[] {BILLCONV_PANEL});
                }
            } else {
                this.getModel().setValue(RELATIONTYPE, "sameWithPreNode");
                this.getView().setVisible(Boolean.FALSE, new String[] {FLEXPLUGIN});
                this.getView().setVisible(Boolean.FALSE, new String[] {BILLCONV_PANEL});
            }
        } else {
            this.getModel().setValue(RELATIONTYPE, "sameWithPreNode");
            this.getView().setVisible(Boolean.FALSE, new String[] {FLEXPLUGIN});
            this.getView().setVisible(Boolean.FALSE, new String[] {BILLCONV_PANEL});
        }
    }

    /**
     * Returns true only when the flow has a target, the target's cell is found and its stencil id
     * is "BillTask"; each false path also hides the bill relationship panel as a side effect.
     */
    private boolean enableBillRelationAdv() {
        GraphItem target = this.getGraphCell().getTarget();
        if (target == null) {
            this.getView().setVisible(Boolean.FALSE, new String[] {BILLRELARELATIONPANEL});
            return false;
        }

        GraphCell targetCell = this.getGraphCell(target.getResourceId());
        if (targetCell == null) {
            this.getView().setVisible(Boolean.FALSE, new String[] {BILLRELARELATIONPANEL});
            return false;
        }

        if (!"BillTask".equals(targetCell.getStencil().getId())) {
            this.getView().setVisible(Boolean.FALSE, new String[] {BILLRELARELATIONPANEL});
            return false;
        }
        return true;

    }

    /**
     * Loads the "botpTargetBills" settings into the conversion panel; a null object leaves the
     * page untouched.
     */
    private void initBillConverter(JSONObject billConvInfo) {
        if (billConvInfo == null) {
            return;
        }
        this.getView().setVisible(true, new String[] {BILLCONV_PANEL});

        String convType = billConvInfo.getString("conversionType");
        // 初始化转换方法
        ComboEdit billConvMethod = (ComboEdit) getView().getControl(BILLCONV_METHOD);
        // The method combo options are filled before the saved conversionMethod is written further
        // down, so the saved method is set against the options loaded for this source and target.
        List<ComboItem> modleItems = initConversionMethod();
        billConvMethod.setComboItems(modleItems);
        this.getModel().setValue(AFTEROPERATION, billConvInfo.get(AFTEROPERATION));
        String conversionMode = (String) billConvInfo.get("conversionMode");
        // Only "auto" mode shows the method and after-operation fields; aggregatetypeplan follows
        // enableDataConvergence, which getBooleanValue reads as false when absent. Any other mode,
        // null included, hides the convergence panel, the method and the after-operation field.
        if ("auto".equals(conversionMode)) {
            boolean enableDataConvergence = billConvInfo.getBooleanValue("enableDataConvergence");
            // 是否允许汇聚
            this.getView().setVisible(enableDataConvergence, new String[] {AGGREGATETYPEPLAN});
            this.getModel().setValue(ENABLEDATACONVERGENCE, enableDataConvergence);
            this.getView().setVisible(Boolean.TRUE, new String[] {BILLCONV_METHOD});
            this.getView().setVisible(Boolean.TRUE, new String[] {AFTEROPERATION});

        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {DATACONVERGENCEPANEL});
            this.getView().setVisible(Boolean.FALSE, new String[] {BILLCONV_METHOD});
            this.getView().setVisible(Boolean.FALSE, new String[] {AFTEROPERATION});
        }

        this.getModel().setValue(BILLCONV_MODE, conversionMode);
        this.getModel().setValue(BILLCONV_TYPE, convType);
        this.getModel().setValue(BILLCONV_METHOD, billConvInfo.get("conversionMethod"));
        this.getModel().setValue(BILLCONV_TIME, billConvInfo.get("conversionTime"));
        // 初始化(单据流转时)单据关闭条件
        Object taskCloseRule = DesignerModelUtil.getProperty(billConvInfo, "taskCloseRule");
        // The task close rule is shown only when it is stored as a JSON object; any other stored
        // form leaves the field empty.
        if (taskCloseRule instanceof JSONObject) {
            this.getModel().setValue(TASKCLOSERULE, ConditionalRuleUtil.getShowText((JSONObject) taskCloseRule));
        }
        // 初始化汇聚规则
        JSONObject dataConvergenceRule =
            (JSONObject) DesignerModelUtil.getProperty(billConvInfo, "dataConvergenceRule");
        // Unlike the task close rule, the convergence rule is cast without a type check and its
        // show text is always written.
        this.getModel().setValue(DATACONVERGENCERULE, ConditionalRuleUtil.getShowText(dataConvergenceRule));
    }

    /**
     * Builds the conversion method options: "automatch" is always first, followed by one item per
     * conversion rule between the source and target entities. With two rules found the combo holds
     * three items.
     */
    private List<ComboItem> initConversionMethod() {

        List<ComboItem> modleItems = new ArrayList<ComboItem>();
        String sourceEntityNumber = "";
        String targetEntityNumber = "";
        GraphItem targetItem = this.getGraphCell().getTarget();
        if (targetItem != null) {
            GraphCell targetCell = this.getGraphCell(targetItem.getResourceId());
            // Both entity numbers come from the target node's properties, where sourceEntityNumber
            // names the bill the conversion starts from.
            targetEntityNumber = (String) targetCell.getProperties().get("entityNumber");
            sourceEntityNumber = (String) targetCell.getProperties().get("sourceEntityNumber");
        }

        modleItems.add(new ComboItem(new LocaleString(
            ResManager.loadKDString("自动匹配", "WorkflowSequenceFlowConfigurePlugin_3", "bos-wf-formplugin", new Object[0])),
            "automatch"));

        // 源单或目标单为空时只返回自动匹配
        if (!WfUtils.isNotEmpty(sourceEntityNumber) || !WfUtils.isNotEmpty(targetEntityNumber)) {
            // If either entity number is missing, rule loading is skipped and only "automatch" is
            // offered.
            return modleItems;

        }

        Map<String, LocaleString> rules = BillConvertHelper.loadRules(sourceEntityNumber, targetEntityNumber);

        for (Map.Entry<String, LocaleString> entry : rules.entrySet()) {

            // Each rule's key becomes the stored combo value and its localized name becomes the
            // caption.
            modleItems.add(new ComboItem(entry.getValue(), entry.getKey()));

        }
        return modleItems;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();

        // Action ids match the last argument of each openConditionalRule call in click;
        // "externalInterface" is handled by updatePlugin, and any other id is ignored without
        // calling the base class.
        if ("condition".equals(actionId)) {
            updateConditionalRule(returnData);
        } else if (TASKCLOSERULE.equals(actionId)) {
            updateTaskCloseRule(returnData);
        } else if (DATACONVERGENCERULE.equals(actionId)) {
            updateDataConvergenceRule(returnData);
        }else if ("externalInterface".equals(actionId)) {
            updatePlugin(returnData);
        }

    }

    /**
     * A null result leaves the saved binding as it was; otherwise the raw JSON string is stored as
     * the plugin property and its "value" key is shown.
     */
    private void updatePlugin(Object returnData) {
        if (returnData != null) {
            this.setProperty(PLUGIN, returnData);
            JSONObject data = (JSONObject) JSONObject.parse((String) returnData);
            String plugin = (String) data.get("value");
            this.getModel().setValue(PLUGIN, plugin);
        }

    }
        /**
         * Only a Map result is applied: an empty map clears both the field and the stored rule,
         * and a non-empty one stores the whole map while the field shows its localized showtext.
         */
        private void updateDataConvergenceRule(Object returnData) {
        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) returnData;
            if (data.isEmpty()) {
                this.getModel().setValue(DATACONVERGENCERULE, null);
                this.setProperty(DATACONVERGENCERULE, null);
                return;
            }
            Object value = data.get(SHOWTEXT);
            String showText = DesignerPluginUtil.getLocaleValue(value);

            this.getModel().setValue(DATACONVERGENCERULE, showText);
            this.setProperty(DATACONVERGENCERULE, data);
        }
    }

        /**
         * Follows the same Map rules as updateDataConvergenceRule: non-Map results are ignored and
         * an empty map clears the rule.
         */
        private void updateTaskCloseRule(Object returnData) {
        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) returnData;
            if (data.isEmpty()) {
                this.getModel().setValue(TASKCLOSERULE, null);
                this.setProperty(TASKCLOSERULE, null);
                return;
            }
            Object value = data.get(SHOWTEXT);
            String showText = DesignerPluginUtil.getLocaleValue(value);

            this.getModel().setValue(TASKCLOSERULE, showText);
            this.setProperty(TASKCLOSERULE, data);
        }
    }

        /**
         * Same handling as the other rule updates, plus a name fallback: when the flow has no
         * name, the condition's show text becomes its name in both the cell and the model.
         */
        private void updateConditionalRule(Object returnData) {
        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) returnData;
            if (data.isEmpty()) {
                this.getModel().setValue(CONDITIONALRULE, null);
                this.setProperty(CONDITIONALRULE, null);
                return;
            }
            Object value = data.get(SHOWTEXT);
            String showText = DesignerPluginUtil.getLocaleValue(value);

            this.getModel().setValue(CONDITIONALRULE, showText);
            this.setProperty(CONDITIONALRULE, data);

            if (WfUtils.isEmptyString(this.getModel().getValue("name"))) {
                this.setProperty("name", showText);
                this.getModel().setValue("name", showText);
            }

        }
    }

    @Override
    protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {

        // The cases below write their own properties; only unmatched keys reach
        // super.propertyChanged, and DEFAULTFLOW reaches it through defaultFlowChanged.
        switch (propName) {
            case DEFAULTFLOW:
                defaultFlowChanged(propName, newValue, oldValue, rowIndex);
                break;
            case BILLCONV_MODE:
                changeConversionMode(propName, newValue);

                break;
            case ENABLEDATACONVERGENCE:
                changeEnableDataConvergence(propName, newValue);

                break;
            case AGGREGATETYPE:
                changeEnableAggergateCondition(propName, newValue);
                break;
            case CONDITIONALRULE:
                conditionalRuleChanged(newValue);
                break;
            case TARGETBILLRAGE:
                if (newValue instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) newValue;
                    StringBuilder sb = new StringBuilder();
                    // Each row holds a "fbasedataid" reference, and its primary key is collected;
                    // rows with pks 10 and 20 give "10,20" after the trailing comma is cut off.
                    for (DynamicObject obj : rows) {
                        obj = (DynamicObject) obj.get("fbasedataid");
                        sb.append(obj.getPkValue()).append(',');
                    }
                    if (sb.length() > 0) {
                        this.setProperty(TARGETBILLRAGE, sb.substring(0, sb.length() - 1));
                    } else {
                        this.setProperty(TARGETBILLRAGE, "");
                    }
                } else {
                    // Any value that is not a row collection, null included, stores an empty
                    // range.
                    this.setProperty(TARGETBILLRAGE, "");
                }

                break;
            case RELATIONTYPE:
                updateRelationTypeChange(propName, newValue);

                break;
            case TASKCLOSERULE:
                // A blank value clears the stored rule, then control falls through into the PLUGIN
                // case's break, so neither key reaches the base handler.
                if (newValue == null || "".equals(newValue.toString().trim())) {
                    this.setProperty(TASKCLOSERULE, null);
                }
            case PLUGIN:
                break;
            default:
                super.propertyChanged(propName, newValue, oldValue, rowIndex);

        }

    }

    /**
     * Sets the enable flag to true for "findByPlugin" and "queryBotpTargetBills" and to false
     * otherwise, shows the panel for the chosen type, and saves the new relation type last.
     */
    private void updateRelationTypeChange(String propName, Object newValue) {
        if ("botpTargetBills".equals(newValue)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {BILLCONV_PANEL});
            this.getView().setVisible(Boolean.FALSE, new String[] {FLEXPLUGIN});
            // The convergence panel is hidden first and shown again only when the current
            // conversion mode is "auto"; a null enabledataconvergence keeps aggregatetypeplan
            // hidden.
            this.getView().setVisible(Boolean.FALSE, new String[] {DATACONVERGENCEPANEL});
            String conversionMode = (String) this.getModel().getValue(BILLCONV_MODE);
            if ("auto".equals(conversionMode)) {
                this.getView().setVisible(Boolean.TRUE, new String[] {DATACONVERGENCEPANEL});
                Boolean enableAggregate = (Boolean) this.getModel().getValue(ENABLEDATACONVERGENCE);
                this.getView().setVisible((enableAggregate != null && enableAggregate), new String[] {AGGREGATETYPEPLAN});

            }
            this.setProperty(ENABLE, Boolean.FALSE);

        } else if ("findByPlugin".equals(newValue)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {BILLCONV_PANEL});
            this.getView().setVisible(Boolean.FALSE, new String[] {DATACONVERGENCEPANEL});
            this.getView().setVisible(Boolean.TRUE, new String[] {FLEXPLUGIN});
            this.setProperty(ENABLE, Boolean.TRUE);
        } else if ("queryBotpTargetBills".equals(newValue)) {
            this.setProperty(ENABLE, Boolean.TRUE);
            this.getView().setVisible(Boolean.FALSE, new String[] {BILLCONV_PANEL});
            this.getView().setVisible(Boolean.FALSE, new String[] {FLEXPLUGIN});
            this.getView().setVisible(Boolean.FALSE, new String[] {DATACONVERGENCEPANEL});
        } else {

            this.setProperty(ENABLE, Boolean.FALSE);
            this.getView().setVisible(Boolean.FALSE, new String[] {BILLCONV_PANEL});
            this.getView().setVisible(Boolean.FALSE, new String[] {FLEXPLUGIN});
            this.getView().setVisible(Boolean.FALSE, new String[] {DATACONVERGENCEPANEL});
        }

        this.setProperty(propName, newValue);
    }

    private void changeEnableDataConvergence(String propName, Object newValue) {
        this.getView().setVisible(Boolean.valueOf(newValue.toString()), new String[] {AGGREGATETYPEPLAN});
        // Any toggle, on or off, resets the aggregate type property to "executionAggregate".
        this.setProperty(AGGREGATETYPE, "executionAggregate");
        this.setProperty(propName, newValue);
    }

    private void changeEnableAggergateCondition(String propName, Object newValue) {
        // The convergence rule field is shown only for "conditionAggregate"; any other aggregate
        // type hides it, but the stored rule is kept.
        if (CONDITIONAGGREGATE.equals(newValue)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {DATACONVERGENCERULE});

        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {DATACONVERGENCERULE});
        }
        this.setProperty(propName, newValue);
    }

    private void changeConversionMode(String propName, Object newValue) {
        if ("auto".equals(newValue)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {DATACONVERGENCEPANEL});
            boolean enableDataConvergence = (Boolean) this.getModel().getValue(ENABLEDATACONVERGENCE);
            this.getView().setVisible(enableDataConvergence, new String[] {AGGREGATETYPEPLAN});
            this.getView().setVisible(Boolean.TRUE, new String[] {BILLCONV_METHOD});
            this.getView().setVisible(Boolean.TRUE, new String[] {AFTEROPERATION});
        } else {

            // Leaving "auto" turns data convergence off in both the cell and the model, so a later
            // switch back to "auto" starts with aggregatetypeplan hidden.
            this.setProperty(ENABLEDATACONVERGENCE, Boolean.FALSE);
            this.getModel().setValue(ENABLEDATACONVERGENCE, Boolean.FALSE);
            this.getView().setVisible(Boolean.FALSE, new String[] {DATACONVERGENCEPANEL});
            this.getView().setVisible(Boolean.FALSE, new String[] {BILLCONV_METHOD});
            this.getView().setVisible(Boolean.FALSE, new String[] {AFTEROPERATION});
        }
        this.setProperty(propName, newValue);
    }

    /**
     * Only clearing the text clears the stored rule; typed text is not saved, because rule data is
     * written only by updateConditionalRule from the dialog.
     */
    private void conditionalRuleChanged(Object newValue) {
        if (newValue == null || "".equals(newValue.toString().trim())) {
            this.setProperty(CONDITIONALRULE, null);
        }
    }

    private void defaultFlowChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        // Marking the flow as default clears and locks the condition and removes the stored
        // condition and name, then names the flow "其他" in both the cell and the model when the
        // model name is empty.
        if ((Boolean) newValue) {
            this.getModel().setValue(CONDITIONALRULE, null);
            this.getView().setEnable(Boolean.FALSE, new String[] {CONDITIONALRULE});
            this.deleteProperties(CONDITIONALRULE, "name");
            if (WfUtils.isEmptyString(this.getModel().getValue("name"))) {
                this.setProperty("name", ResManager.loadKDString("其他", "WorkflowSequenceFlowConfigurePlugin_2",
                    "bos-wf-formplugin", new Object[0]));
                this.getModel().setValue("name", ResManager.loadKDString("其他",
                    "WorkflowSequenceFlowConfigurePlugin_2", "bos-wf-formplugin", new Object[0]));
            }

        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {CONDITIONALRULE});
        }
        // The default flag itself reaches the base handler only after the condition and name are
        // adjusted.
        super.propertyChanged(propName, newValue, oldValue, rowIndex);

    }

    @Override
    protected void updateCellNameForPage(String name, Object value) {
        if (BILLCONV_MODE.equals(name) || "name".equals(name) || BILLCONV_METHOD.equals(name)
            || RELATIONTYPE.equals(name)) {
            if (!"name".equals(name)) {
                // For the three non-name keys the passed value is swapped for the current name, so
                // the label is built from the name plus the mode suffix.
                value = this.getModel().getValue("name");
            }
            String showValue = this.getFormatShowValue((String) value);
            super.updateCellNameForPage("name", showValue);
        }

    }

    /**
     * Adds a mode line only when the saved relationType is "botpTargetBills": a name "Approve" in
     * "auto" mode gives "Approve", the separator, then the auto-convert label, while an empty name
     * gives the label alone. Any other mode returns the name unchanged.
     */
    private String getFormatShowValue(String value) {
        JSONObject properties = this.getCellProperties();
        JSONObject billConvInfo = (JSONObject) DesignerModelUtil.getProperty(properties, "billRelationshipModel");
        if (billConvInfo != null && "botpTargetBills".equals(billConvInfo.getString("relationType"))) {
            String conversionMode = (String) this.getModel().getValue(BILLCONV_MODE);
            if ("manualpush".equals(conversionMode)) {
                if (WfUtils.isNotEmpty(value)) {
                    value = String.format(FORMATSHOWVALUE, value, WFMultiLangConstants.getManualPush());
                } else {
                    value = WFMultiLangConstants.getManualPush();
                }

            } else if ("auto".equals(conversionMode)) {
                if (WfUtils.isNotEmpty(value)) {
                    value = String.format(FORMATSHOWVALUE, value, WFMultiLangConstants.getAutoConvert());
                } else {
                    value = WFMultiLangConstants.getAutoConvert();
                }
            }
        }
        return value;
    }

}
