// Stand-in for the host platform: a field's place on a form.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class FieldAp extends ControlAp<FieldAp> {
    private Field<?> field;
    private int fieldStyle;
    private boolean fireUpdEvt;
    private Style style;
    private LocaleString width;

    public Field<?> getField() { return field; }
    public void setField(Field<?> field) { this.field = field; }
    public int getFieldStyle() { return fieldStyle; }
    public void setFieldStyle(int fieldStyle) { this.fieldStyle = fieldStyle; }
    public boolean isFireUpdEvt() { return fireUpdEvt; }
    public void setFireUpdEvt(boolean fireUpdEvt) { this.fireUpdEvt = fireUpdEvt; }
    public Style getStyle() { return style; }
    public void setStyle(Style style) { this.style = style; }
    public LocaleString getWidth() { return width; }
    public void setWidth(LocaleString width) { this.width = width; }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("fieldStyle", fieldStyle);
        m.put("fireupdevt", fireUpdEvt);
        if (width != null) {
            m.put("width", width);
        }
        if (field != null) {
            m.put("field", field.getKey());
            m.put("fieldType", field.getClass().getSimpleName());
        }
        return m;
    }
}
