/*
 * Collects the http trigger settings from the form when OK is clicked. It reads six plain fields
 * by key and turns the head, body and url-parameter grids into lists of key/value maps. The result
 * is handed back to the opening page before the form closes.
 */
package kd.bos.bec.service.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 触发 http 服务的订阅配置：确定时把请求方式、地址、授权与头/体/地址参数各表格的行交回上级页面
 */
public class EvtTriggerHttpCfgPlugin extends AbstractFormPlugin implements ClickListener {
    public static final String BTNOK = "btnok";
    /**
     * Each triple holds the entry key, then the field with a row's key, then the field with its
     * value.
     */
    private static final String[][] ENTRIES = {
        {"head", "headkey", "headvalue"}, {"body", "bodykey", "bodyvalue"}, {"urlentry", "urlkey", "urlvalue"}};
    private static final String[] FIELDS = {"requesttype", "url", "authtype", "authcconfig", "tokenkey", "tokenposition"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK, "connect");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Only btnok is acted on here, and a click on another registered control leaves the form
        // as it is.
        if (BTNOK.equals(key)) {
            Map<String, Object> returnData = new HashMap<>();
            for (String f : FIELDS) {
                returnData.put(f, this.getModel().getValue(f));
            }
            for (String[] entry : ENTRIES) {
                List<Map<String, Object>> rows = new ArrayList<>();
                DynamicObjectCollection col = this.getModel().getEntryEntity(entry[0]);
                for (DynamicObject row : col) {
                    String k = row.getString(entry[1]);
                    // Rows with a blank key are dropped, so a grid with only empty rows comes back
                    // as an empty list rather than missing.
                    if (!isEmpty(k)) {
                        Map<String, Object> m = new HashMap<>();
                        m.put("key", k);
                        m.put("value", row.get(entry[2]));
                        rows.add(m);
                    }
                }
                returnData.put(entry[0], rows);
            }
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * A string of only whitespace counts as empty.
     */
    protected boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
