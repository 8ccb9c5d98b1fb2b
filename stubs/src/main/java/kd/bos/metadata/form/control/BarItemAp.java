// Stand-in for the host platform: a toolbar item's place.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<BarItemAp> {
    private String operationKey;
    private int operationStyle;
    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    /** 0 plain, 1 split (the dropdown items show). */
    public int getOperationStyle() { return operationStyle; }
    public void setOperationStyle(int operationStyle) { this.operationStyle = operationStyle; }
    public List<DropdownItem> getDropdownItems() { return dropdownItems; }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("opk", operationKey);
        m.put("operationStyle", operationStyle);
        if (!dropdownItems.isEmpty()) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (DropdownItem item : dropdownItems) {
                items.add(item.createControl());
            }
            m.put("dropdownItems", items);
        }
        return m;
    }
}
