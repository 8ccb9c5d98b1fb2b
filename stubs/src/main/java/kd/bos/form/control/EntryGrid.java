// Stand-in for the host platform: an entry grid control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<Control> items = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new LinkedHashMap<>();
    protected final List<CellClickListener> cellClickListeners = new ArrayList<>();

    /** The entry's key is the grid's key. */
    public String getEntryKey() { return key; }

    /** The columns (field controls) of this grid. */
    public List<Control> getItems() { return items; }

    public int[] getSelectRows() { return getEntryState().getSelectedRows(); }

    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.computeIfAbsent(columnKey, k -> new LinkedHashMap<>()).put(property, value);
    }

    public Object getColumnProperty(String columnKey, String property) {
        Map<String, Object> p = columnProperties.get(columnKey);
        return p == null ? null : p.get(property);
    }

    public void addCellClickListener(CellClickListener listener) { cellClickListeners.add(listener); }
}
