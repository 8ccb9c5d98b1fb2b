/*
 * The wait-node configuration panel in the workflow designer. The wait type decides which fields
 * show: delay shows the duration panel, timing adds the condition, and event shows the event
 * fields. afterCreateNewData runs the base initialization between beginInit and initComplete,
 * fills the type combo, and sets visibility from the cell's timingModel. Edits to duration and
 * condition are written back into the cell properties. The condition is edited in a
 * conditional-rule form whose result comes back through closedCallBack. Choosing an event bound to
 * another entity switches the node's entity through entityCallBack.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.design.plugin.model.StencilProperty;
import kd.bos.workflow.design.util.BizFlowPluginUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;

/**
 * 等待
 */
public class WorkflowWaitTaskConfigurePlugin extends AbstractWorkflowEventConfigurePlugin {

    /**
     * Both DURATION and FIELD_DURATION are "duration": the first names the stencil property and
     * the second the form field.
     */
    private static final String DURATION = "duration";

    private static final String FIELD_TYPE = "type";
    private static final String FIELD_DURATION = "duration";
    private static final String FIELD_CONDITION = "condition";
    private static final String FIELD_ALLOWSTARTPROCESS = "allowstartprocess";
    private static final String PANEL_WAITDURATION = "waitdurationpanel";

    @Override
    public void initialize() {
        super.initialize();
        this.addExclusiveProperty(DURATION, FIELD_CONDITION);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{FIELD_CONDITION});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Without a stencil type, nothing is initialized.
        if(stencilType == null) {
            return;
        }
        // The finally block makes initComplete run even when initialization throws; the error is
        // reported through showInitErrorMessage.
        try {
            beginInit();

            super.afterCreateNewData(e);

            JSONObject properties = this.getCellProperties();
            initWaitTypeItems();
            // Visibility is set from timingModel.type after the base initialization has run.
            this.initByTimingModel(properties.getJSONObject("timingModel"));

        } catch (Exception ex) {
            this.showInitErrorMessage(ex);
        } finally {
            initComplete(WorkflowWaitTaskConfigurePlugin.class);
        }
    }

    private void initWaitTypeItems(){
        // Only for models that are not business flows are the type combo's items replaced with
        // delay and timing.
        if (!BizFlowPluginUtil.isBizFlow(getModelType())) {
            List<ComboItem> items = new ArrayList<>();
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("延时等待", "WorkflowWaitTaskConfigurePlugin_1", "bos-wf-formplugin")), "delay"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("条件等待", "WorkflowWaitTaskConfigurePlugin_2", "bos-wf-formplugin")), "timing"));
            ComboEdit type = (ComboEdit)this.getView().getControl(FIELD_TYPE);
            type.setComboItems(items);
            Map<String, Object> data = new HashMap<>();
            data.put("tips", this.getWaitTypeTips());
            this.getView().updateControlMetadata(FIELD_TYPE, data);
        }
    }

    private Map<String, Object> getWaitTypeTips() {
        Map<String, Object> tips = new HashMap<>();
        Map<String, String> content = new HashMap<>();
        // The tip content holds a single entry, keyed by the current request language.
        String lang = RequestContext.get().getLang().toString();
        String tipA = ResManager.loadKDString("等待方式支持延时等待和条件等待：", "WorkflowWaitTaskConfigurePlugin_3", "bos-wf-formplugin") + "\n";
        String tipB = ResManager.loadKDString("延时等待：等待n分钟/小时/天后，继续向下流转；", "WorkflowWaitTaskConfigurePlugin_4", "bos-wf-formplugin") + "\n";
        String tipC = ResManager.loadKDString("条件等待：等待n分钟/小时/天后，判断是否满足条件，满足跳出条件则往下流转，不满足则继续等待", "WorkflowWaitTaskConfigurePlugin_5", "bos-wf-formplugin");
        content.put(lang, String.format("%s%s%s", tipA, tipB, tipC));
        tips.put("content", content);
        return tips;
    }

    /**
     * 根据时间模型初始化控件
     */
    private void initByTimingModel(JSONObject timingModel) {
        // Without a timing model, visibility is left as it is.
        if(timingModel == null) {
            return;
        }
        String type = timingModel.getString("type");
        this.initVisibility(type);
        if("event".equals(type)) {
            this.initEventControlVisible(timingModel.get("eventType"));
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        if(FIELD_CONDITION.equals(key)) {
            // The rule editor is of type timingWait and bound to "timingModel.condition", and its
            // action id "condition" routes the result to conditionCallBack.
            DesignerPluginUtil.openConditionalRule(this.getView(), this, this.getCellProperties(), this.getModelJsonString(),
                    this.itemId, ConditionalRuleType.timingWait, "timingModel.condition", FIELD_CONDITION);
        } else {
            super.click(evt);
        }
    }

    /**
     * 初始化具体属性的值
     */
    @Override
    protected void initPropertyValue(StencilProperty property, Control control, JSONObject properties, String propName, List<Object> updateProperties, Map<String, Object> isvPropsConfig) {
        Object value = null;
        String propertyName = property.getPropertyName();
        // A stored duration is shown as a string; for example, 30 becomes "30".
        if(DURATION.equals(propertyName) && (value = this.getInitPropValue(properties, propName)) != null) {
            this.getModel().setValue(FIELD_DURATION, String.valueOf(value));
        } else if(FIELD_CONDITION.equals(propertyName) && (value = this.getInitPropValue(properties, propName)) instanceof Map) {
            Map<String, Object> data = (Map<String, Object>)value;
            this.getModel().setValue(FIELD_CONDITION, DesignerPluginUtil.getLocaleValue(data.get("showtext")));
        } else {
            super.initPropertyValue(property, control, properties, propName, updateProperties, isvPropsConfig);
        }
    }

    /**
     * 属性改变了
     */
    @Override
    protected void propertyChanged(String propName, Object newValue, Object oldValue, int rowIndex) {
        switch(propName) {
            case FIELD_TYPE:
                this.typeChanged(propName, (String)newValue, oldValue, rowIndex);
                break;
            case DURATION:
                this.durationChanged(newValue);
                break;
            case FIELD_CONDITION:
                this.conditionalChanged(newValue);
                break;
            default:
                super.propertyChanged(propName, newValue, oldValue, rowIndex);
                break;
        }
    }

    private void conditionalChanged(Object newValue) {
        // Only clearing the text clears the condition property; a non-empty condition is stored by
        // conditionCallBack from the rule editor.
        if(newValue == null || "".equals(newValue.toString().trim())) {
            this.setProperty(FIELD_CONDITION, null);
        }
    }

    private void durationChanged(Object newValue) {
        this.setProperty(DURATION, String.valueOf(newValue));
    }

    private void typeChanged(String propName, String newType, Object oldValue, int rowIndex) {
        // Visibility is updated before the base class records the new type.
        this.initVisibility(newType);
        super.propertyChanged(propName, newType, oldValue, rowIndex);
    }

    private void initVisibility(String type) {
        if(type == null) {
            log.info("init visibility failed! type is null!");
            return;
        }

        // delay shows only the duration panel and hides the condition and event fields. timing
        // shows the duration panel and the condition. event shows the event name, event type and
        // condition and hides the duration panel. Any other value changes nothing.
        switch(type) {
            case "delay":
                this.getView().setVisible(Boolean.TRUE, new String[]{PANEL_WAITDURATION});
                this.getView().setVisible(Boolean.FALSE, new String[]{FIELD_CONDITION, "eventname", "eventtype", "event", FIELD_ALLOWSTARTPROCESS});
                break;
            case "timing":
                this.getView().setVisible(Boolean.TRUE, new String[]{PANEL_WAITDURATION, FIELD_CONDITION});
                this.getView().setVisible(Boolean.FALSE, new String[]{"eventname", "eventtype", "event", FIELD_ALLOWSTARTPROCESS});
                break;
            case "event":
                this.getView().setVisible(Boolean.TRUE, new String[]{"eventname", "eventtype", FIELD_CONDITION});
                this.getView().setVisible(Boolean.FALSE, new String[]{PANEL_WAITDURATION});
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A null result is dropped for every action id, including those the base class would
        // handle.
        if(returnData == null) {
            return;
        }
        if(FIELD_CONDITION.equals(actionId)) {
            this.conditionCallBack(returnData);
        } else {
            super.closedCallBack(evt);
        }
    }

    @Override
    protected void eventCallBack(Object returnData) {
        super.eventCallBack(returnData);
        Long eventId = null;
        String KEY_ENTITYID = "entity";
        String EVENT_FORMID = "evt_event";
        // The event record is looked up by the returned id. For example, if the event's entity
        // differs from the node's entityNumber, its id, display name and number are passed to
        // entityCallBack as if the user had picked that entity.
        if(returnData instanceof Map && WfUtils.isNotEmpty(eventId = (Long)((Map<?, ?>)returnData).get("id"))) {
            DynamicObject event = QueryServiceHelper.queryOne(EVENT_FORMID, KEY_ENTITYID, new QFilter[]{new QFilter("id", "=", eventId)});
            String entityNumber = event.getString(KEY_ENTITYID);
            if(WfUtils.isNotEmpty(entityNumber) && !entityNumber.equals(this.getProperty("entityNumber"))) {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                String entityName = String.valueOf(entityType.getDisplayName());
                Map<String, String> data = new HashMap<>();
                data.put("id", MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity));
                data.put("name", entityName);
                data.put("number", entityNumber);
                this.entityCallBack(data);
            }
        }
    }

    private void conditionCallBack(Object returnData) {
        if(returnData instanceof Map) {
            Map<String, Object> data = (Map<String, Object>)returnData;
            this.getModel().setValue(FIELD_CONDITION, DesignerPluginUtil.getLocaleValue(data.get("showtext")));
            // An empty map from the rule editor clears the condition property instead of storing
            // an empty rule.
            this.setProperty(FIELD_CONDITION, data.size() == 0 ? null : data);
        }
    }
}
