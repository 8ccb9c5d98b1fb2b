// Stand-in for the host platform: a field of kind string.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private java.util.List<kd.bos.entity.ValueMapItem> comboItems = new java.util.ArrayList<>();

    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(java.util.List<kd.bos.entity.ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name, String.class, "string");
    }

    protected ComboProp(String name, Class<?> type, String fieldType) {
        super(name, type, fieldType);
    }
}
