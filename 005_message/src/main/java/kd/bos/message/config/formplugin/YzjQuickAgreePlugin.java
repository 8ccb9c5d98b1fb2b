/*
 * Edits the quick-approval rule of a channel in a dialog and returns it to the parent as JSON.
 * When the form opens, the "quicklyagreeconfig" custom parameter sets quickrule, and for the
 * "partdisable" rule it also shows and fills billdisable from a comma-separated id list. Changing
 * quickrule shows billdisable only for "partdisable". OK stores the rule, the translated display
 * name of the chosen combo item and, for "partdisable", up to 50 bill ids joined by commas, then
 * closes the dialog.
 */
package kd.bos.message.config.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class YzjQuickAgreePlugin extends AbstractFormPlugin {

    private static final String BILLDISABLE = "billdisable";
    private static final String QUICKRULE = "quickrule";
    private static final String BTNOK = "btnok";
    private static final String QUICKLYAGREECONFIG = "quicklyagreeconfig";
    private static final String RULE_PART = "partdisable";

    @Override
    public void registerListener(EventObject e) {
        // Only btnok is registered, and click() closes the view for any control that reaches it.
        addClickListeners(BTNOK);
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 渲染快捷审批配置数据
        if (StringUtils.isNotBlank(customParams.get(QUICKLYAGREECONFIG)) && customParams.get(QUICKLYAGREECONFIG).toString().contains(QUICKRULE)) {
            // Parsing runs only when the parameter is non-blank and its text contains "quickrule";
            // otherwise the model keeps its defaults.
            JSONObject quicklyAgreeConfig = JSONObject.parseObject((String) customParams.get(QUICKLYAGREECONFIG));
            this.getModel().setValue(QUICKRULE, quicklyAgreeConfig.getString(QUICKRULE));
            if (RULE_PART.equals(quicklyAgreeConfig.getString(QUICKRULE))) {
                this.getView().setVisible(Boolean.TRUE, BILLDISABLE);
                // The field is set here from an id array and read back in click() as a collection
                // of rows that carry "fbasedataid_id".
                this.getModel().setValue(BILLDISABLE, this.getSelectBills(quicklyAgreeConfig.getString(BILLDISABLE)));
            }
        }
    }

    private String[] getSelectBills(String bills) {
        // Blank input gives an empty array; "a,b" gives ["a","b"] without trimming, which matches
        // the comma join written in click().
        String[] selectBills = new String[]{};
        if (StringUtils.isNotBlank(bills)) {
            selectBills = bills.split(",");
        }
        return selectBills;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals(BTNOK)) {
            // 处理数据
            JSONObject quickObj= new JSONObject();
            // A blank rule shows a tip and returns without closing, so the user can choose one.
            if (StringUtils.isBlank(this.getModel().getValue(QUICKRULE))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请设置禁用规则。", "YzjQuickAgreePlugin_2", "bos-message-formplugin"));
                return;
            }
            quickObj.put(QUICKRULE, (String) this.getModel().getValue(QUICKRULE));
            ILocaleString disPlayName = getDisPlayName();
            // The display name is stored as a locale string object and serialized along with the
            // rest by toJSONString.
            quickObj.put("displayname", disPlayName);

            if (RULE_PART.equals((String) this.getModel().getValue(QUICKRULE))) {
                DynamicObjectCollection billList = (DynamicObjectCollection) this.getModel().getValue(BILLDISABLE);
                if (billList.isEmpty()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择不使用快捷审批的业务单据。", "YzjQuickAgreePlugin_1", "bos-message-formplugin"));
                    return;
                } else {
                    // 最多取前50条单据
                    List<String> list = new ArrayList<>(billList.size());
                    // With 70 bills selected, only the first 50 ids are kept, joined as
                    // "id1,...,id50".
                    for (int i = 0; i < billList.size() && i < 50; i++) {
                        list.add(billList.get(i).getString("fbasedataid_id"));
                    }
                    quickObj.put(BILLDISABLE, StringUtils.join(list.toArray(), ","));
                }
            }
            this.getView().returnDataToParent(quickObj.toJSONString());
        }
        this.getView().close();
    }

    /**
     *根据选择的快捷审批规则，获取相应翻译后的显示名称
     */
    private ILocaleString getDisPlayName() {
        String rule = (String) this.getModel().getValue(QUICKRULE);
        ComboEdit comboEdit = this.getControl(QUICKRULE);
        ComboProp property = (ComboProp) comboEdit.getProperty();
        List<ValueMapItem> comboItems = property.getComboItems();
        // Looks for the combo item whose value equals the current rule; if none matches, an empty
        // LocaleString is returned.
        for (int i = 0; i < comboItems.size(); i++) {
            if (comboItems.get(i).getValue().equals(rule)) {
                return comboItems.get(i).getName();
            }
        }

        return new LocaleString();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Hiding billdisable does not clear its value, but click() reads that value only when the
        // rule is "partdisable".
        if (QUICKRULE.equals(e.getProperty().getName())) {
            if (RULE_PART.equals(this.getModel().getValue(QUICKRULE)))
                this.getView().setVisible(Boolean.TRUE, BILLDISABLE);
            else
                this.getView().setVisible(Boolean.FALSE, BILLDISABLE);
        }
        super.propertyChanged(e);

    }
}
