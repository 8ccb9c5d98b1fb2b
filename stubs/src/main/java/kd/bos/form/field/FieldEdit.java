// Stand-in for the host platform: a field editor control.
package kd.bos.form.field;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String fieldKey;
    private String entryKey;
    private boolean mustInput;
    private IDataEntityProperty property;
    private final Map<Integer, Boolean> rowEnable = new LinkedHashMap<>();

    public String getFieldKey() { return fieldKey == null ? key : fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    /** The entry the field belongs to; null for a header field. */
    public String getEntryKey() { return entryKey; }
    public void setEntryKey(String entryKey) { this.entryKey = entryKey; }
    public IDataEntityProperty getProperty() { return property; }
    public void setProperty(IDataEntityProperty property) { this.property = property; }
    public LocaleString getCaption() { return (LocaleString) getProperty("caption"); }
    public void setCaption(LocaleString caption) { setProperty("caption", caption); }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }

    /** Enables or locks the field; row -1 means the field itself, else one entry row. */
    public void setEnable(String fieldKey, boolean enable, int row) {
        if (row < 0) {
            setEnable(enable);
        } else {
            rowEnable.put(row, enable);
        }
    }

    public boolean isEnable(int row) {
        return row < 0 ? isEnable() : rowEnable.getOrDefault(row, isEnable());
    }

    public void setVisible(String fieldKey, boolean visible) {
        setVisible(visible);
    }
}
