/*
 * Backs a dialog where the user picks the result type of a business event configuration, plus a
 * description and, depending on the type, a target entity or an option-set JSON.
 * afterCreateNewData prefills the fields from the "configtypejson" custom parameter. It then
 * decides whether the fields can be edited, using the "iscustom" parameter, any rows in
 * evt_subscription for the parent's event, a preinstalled-data check and the parent's bill status.
 * propertyChanged on the type field shows the dependent field for that type, clears the hidden one
 * and rewrites the description. Clicking btnok runs affirm, which validates the input, returns a
 * JSON object to the parent view and closes the dialog.
 */
package kd.bos.bec.event.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 类型选择
 */
public class BusinessEventConfigAddPlugin extends AbstractFormPlugin {


    /**
     * TYPE, DESCRIPTION, ATTRIBUTE and ENTITYID are model field keys; the VALETYPE_* values are
     * the type codes stored in TYPE and compared case-sensitively.
     */
    private static final String TYPE = "type";
    private static final String DESCRIPTION = "description";
    private static final String ATTRIBUTE = "attribute";
    private static final String ENTITYID = "entityid";
    private static final String VALETYPE_ENUM = "enum";
    private static final String VALETYPE_STRING = "String";
    private static final String VALETYPE_NUMBER = "number";
    private static final String VALETYPE_DATE = "date";
    private static final String VALETYPE_F7 = "DynamicObject";
    private static final String VALETYPE_BOOLEAN = "boolean";
    /**
     * Confirm button key; it is disabled together with the four fields whenever the form is
     * locked.
     */
    private static final String CONFIRM = "btnok";


    @Override
    public void registerListener(EventObject e) {
        // Only the confirm button is registered, and click routes it to affirm.
        addClickListeners(new String[]{CONFIRM});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent's show parameter is read up front because its bill status is checked last.
        BaseShowParameter formShowParameter = (BaseShowParameter) this.getView().getParentView().getFormShowParameter();
        Object configtypejson = this.getView().getFormShowParameter().getCustomParam("configtypejson");
        if (!isEmpty(configtypejson)) {
            // The parameter holds a JSON object string with type, description and either entityid,
            // an entity number, or attribute, an option-set JSON.
            JSONObject object = JSONObject.parseObject(String.valueOf(configtypejson));
            String controlType = object.getString(TYPE);
            String description = object.getString(DESCRIPTION);
            this.getModel().setValue(TYPE, controlType);
            this.getModel().setValue(DESCRIPTION, description);
            // For the entity type, entityid is shown and required, and the stored entity number is
            // resolved to a bos_formmeta primary key because the field holds a reference by id.
            if (VALETYPE_F7.equals(controlType)) {
                FieldEdit entityField = this.getControl(ENTITYID);
                entityField.setMustInput(Boolean.TRUE);
                getView().setVisible(Boolean.TRUE, new String[]{ENTITYID});
                String entityNumber = object.getString(ENTITYID);
                if (!isEmpty(entityNumber)) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle("bos_formmeta", "id",
                            new QFilter[]{new QFilter("number", "=", entityNumber)});
                    if (obj != null) {
                        // If no form metadata has that number, the field stays empty.
                        this.getModel().setValue(ENTITYID, obj.getPkValue());
                    }
                }
            } else if (VALETYPE_ENUM.equals(controlType) || VALETYPE_BOOLEAN.equals(controlType)) {
                FieldEdit entityField = this.getControl(ATTRIBUTE);
                entityField.setMustInput(Boolean.TRUE);
                getView().setVisible(Boolean.TRUE, new String[]{ATTRIBUTE});
                Object attribute = object.get(ATTRIBUTE);
                this.getModel().setValue(ATTRIBUTE, attribute);
            }
        }


        Boolean isCustom = (Boolean) getView().getFormShowParameter().getCustomParam("iscustom");
        // Custom configurations may be editable; non-custom ones always lock all five controls.
        if (isCustom) {
            // When the parent has no pk id, the enabled state is left unchanged.
            Object id = getPKID(this.getView().getParentView());
            if (null != id) {
                Long idLong = Long.valueOf(id.toString());
                QFilter qFilter = new QFilter("event", "=", idLong);
                // Any subscription that references this event locks the type, description,
                // attribute, entity and confirm controls.
                if (QueryServiceHelper.exists("evt_subscription", new QFilter[]{qFilter})) {
                    this.getView().setEnable(Boolean.FALSE, TYPE,DESCRIPTION,ATTRIBUTE,ENTITYID,CONFIRM);
                } else {
                    // Otherwise the boolean from PluginUtil.judgePreinsData for this event in
                    // evt_event is used directly as the enabled flag.
                    this.getView().setEnable(PluginUtil.judgePreinsData("evt_event", idLong), TYPE,DESCRIPTION,ATTRIBUTE,ENTITYID,CONFIRM);
                }
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, TYPE,DESCRIPTION,ATTRIBUTE,ENTITYID,CONFIRM);
        }

        // Checked last, so a VIEW status overrides every enable decision made above.
        if ("VIEW".equals(formShowParameter.getBillStatus().toString())) {
            this.getView().setEnable(Boolean.FALSE, TYPE,DESCRIPTION,ATTRIBUTE,ENTITYID,CONFIRM);
        }
    }

    /**
     * Expects the view's show parameter to be a BaseShowParameter; otherwise the cast throws
     * ClassCastException.
     */
    private static Object getPKID(IFormView view) {
        BaseShowParameter baseShowParameter = (BaseShowParameter) view.getFormShowParameter();
        return baseShowParameter.getPkId();
    }

    /**
     * Null, "" and whitespace-only text count as empty; for example, "  " trims to "" and gives
     * true. Any object works because toString is used.
     */
    private boolean isEmpty(Object obj) {
        return obj == null || "".equals(obj.toString().trim());
    }

    @Override
    public void click(EventObject evt) {
        // The key is lowercased and then also compared ignoring case.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if (CONFIRM.equalsIgnoreCase(key)) {
            affirm();
        }
    }


    /**
     * 确认
     */
    public void affirm() {
        // The result always carries type, description and ismulti set to false, plus entityid or
        // attribute depending on the type.
        JSONObject result = new JSONObject();
        String controlType = (String) getModel().getValue(TYPE);
        // Without a type, a tip is shown and the method returns, so the dialog stays open.
        if (isEmpty(controlType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择返回结果类型。", "BusinessEventConfigAddPlugin_0", "bos-bec-formplugin"));
            return;
        }
        String description = (String) this.getModel().getValue(DESCRIPTION);
        result.put(TYPE, controlType);
        result.put(DESCRIPTION, description);
        result.put("ismulti", Boolean.FALSE);
        // The date, number and String types match no case, so only type, description and ismulti
        // are returned.
        switch (controlType) {
            case VALETYPE_F7:
                DynamicObject obj = (DynamicObject) this.getModel().getValue(ENTITYID);
                // The entity's number is returned, which reverses the number-to-id lookup in
                // afterCreateNewData.
                result.put(ENTITYID, obj.get("number"));
                break;
            case VALETYPE_ENUM:
            case VALETYPE_BOOLEAN:
                String attribute = (String) this.getModel().getValue(ATTRIBUTE);
                // The attribute is checked only for non-emptiness; its JSON content is not parsed
                // here.
                if (isEmpty(attribute)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写列表结果集。", "BusinessEventConfigAddPlugin_2", "bos-bec-formplugin"));
                    return;
                }
                result.put(ATTRIBUTE, attribute);
                break;
        }
        // The data is handed to the parent before the view closes.
        getView().returnDataToParent(result);
        getView().close();
    }


    /**
     * 属性值变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to the type field are handled; all other properties are ignored.
        String propertyName = e.getProperty().getName();
        if (TYPE.equals(propertyName)) {
            // sb builds the description as a localized prefix followed by the localized type name.
            StringBuilder sb = new StringBuilder();
            Map<String, Object> prop = new HashMap<>();
            Map<String, Object> item = new HashMap<>();

            sb.append(ResManager.loadKDString("返回结果类型为:", "BusinessEventConfigAddPlugin_3", "bos-bec-formplugin"));
            String controlType = (String) this.getModel().getValue(TYPE);
            // Clearing the type blanks the description, then hides and empties both dependent
            // fields so no stale value stays in the model.
            if (isEmpty(controlType)) {
                this.getModel().setValue(DESCRIPTION, "");
                getView().setVisible(false, new String[]{ENTITYID});
                getView().setVisible(false, new String[]{ATTRIBUTE});
                this.getModel().setValue(ATTRIBUTE, null);
                this.getModel().setValue(ENTITYID, null);
                return;
            }
            // Maps each type code to the display name appended to the description; for example,
            // "boolean" gives the prefix followed by the boolean label.
            Map<String, String> typeNames = new HashMap<>();
            typeNames.put(VALETYPE_F7, ResManager.loadKDString("实体", "BusinessEventConfigAddPlugin_4", "bos-bec-formplugin"));
            typeNames.put(VALETYPE_ENUM, ResManager.loadKDString("枚举", "BusinessEventConfigAddPlugin_5", "bos-bec-formplugin"));
            typeNames.put(VALETYPE_BOOLEAN, ResManager.loadKDString("布尔", "BusinessEventConfigAddPlugin_6", "bos-bec-formplugin"));
            typeNames.put(VALETYPE_DATE, ResManager.loadKDString("日期", "BusinessEventConfigAddPlugin_7", "bos-bec-formplugin"));
            typeNames.put(VALETYPE_NUMBER, ResManager.loadKDString("数字", "BusinessEventConfigAddPlugin_8", "bos-bec-formplugin"));
            typeNames.put(VALETYPE_STRING, ResManager.loadKDString("字符串", "BusinessEventConfigAddPlugin_9", "bos-bec-formplugin"));
            switch (controlType) {
                case VALETYPE_F7:
                    FieldEdit entityid = this.getControl(ENTITYID);
                    entityid.setMustInput(Boolean.TRUE);
                    getView().setVisible(true, new String[]{ENTITYID});
                    getView().setVisible(false, new String[]{ATTRIBUTE});
                    this.getModel().setValue(ATTRIBUTE, null);
                    break;
                case VALETYPE_ENUM:
                    FieldEdit attribute = this.getControl(ATTRIBUTE);
                    attribute.setMustInput(Boolean.TRUE);
                    getView().setVisible(false, new String[]{ENTITYID});
                    getView().setVisible(true, new String[]{ATTRIBUTE});
                    this.getModel().setValue(ENTITYID, null);
                    // Replaces the attribute field's tip with an example option-set JSON of
                    // caption/value pairs for the enum type, via updateControlMetadata.
                    item.put("content", new LocaleString(ResManager.loadKDString("返回结果类型为下拉列表时，选项集（由caption，value组成的key-value）json，例子：[{\"caption\":{\"zh_TW\":\"暫存\",\"en_US\":\"暂存\",\"zh_CN\":\"暂存\"},\"value\":\"A\"},{\"caption\":{\"zh_TW\":\"已提交\",\"en_US\":\"已提交\",\"zh_CN\":\"已提交\"},\"value\":\"B\"},{\"caption\":{\"zh_TW\":\"已審核\",\"en_US\":\"已审核\",\"zh_CN\":\"已审核\"},\"value\":\"C\"}] ", "BusinessEventConfigAddPlugin_10", "bos-bec-formplugin")));
                    prop.put("tips", item);
                    getView().updateControlMetadata(ATTRIBUTE, prop);
                    break;
                case VALETYPE_BOOLEAN:
                    FieldEdit entityField = this.getControl(ATTRIBUTE);
                    entityField.setMustInput(Boolean.TRUE);
                    getView().setVisible(false, new String[]{ENTITYID});
                    this.getModel().setValue(ENTITYID, null);
                    getView().setVisible(true, new String[]{ATTRIBUTE});
                    // The boolean tip shows a two-entry example whose values are "true" and
                    // "false".
                    item.put("content", new LocaleString(ResManager.loadKDString("返回结果类型为布尔时，选项集（由caption，value组成的key-value）json，例子：[{\"caption\":{\"zh_TW\":\"是\",\"en_US\":\"是\",\"zh_CN\":\"是\"},\"value\":\"true\"},{\"caption\":{\"zh_TW\":\"否\",\"en_US\":\"否\",\"zh_CN\":\"否\"},\"value\":\"false\"}]", "BusinessEventConfigAddPlugin_11", "bos-bec-formplugin")));
                    prop.put("tips", item);
                    getView().updateControlMetadata(ATTRIBUTE, prop);
                    break;
                // Date, number, String and any unlisted code need neither dependent field, so both
                // are hidden and cleared.
                default:
                    getView().setVisible(false, new String[]{ENTITYID});
                    getView().setVisible(false, new String[]{ATTRIBUTE});
                    this.getModel().setValue(ATTRIBUTE, null);
                    this.getModel().setValue(ENTITYID, null);
            }

            // The description is overwritten on every type change. A code that is missing from
            // typeNames makes get return null, which StringBuilder appends as the text "null".
            this.getModel().setValue(DESCRIPTION, sb.append(typeNames.get(controlType)).toString());

        }
    }


}
