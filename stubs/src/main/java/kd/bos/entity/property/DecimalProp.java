// Stand-in for the host platform: a field of kind decimal.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private int scale = 10;
    private boolean scaleSet;

    private String controlPropName;

    /** The field (e.g. currency) that controls this one. */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
        this.scaleSet = true;
    }

    /** True when the metadata gives the scale. */
    public boolean hasScale() {
        return scaleSet;
    }

    public DecimalProp() {
    }

    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class, "decimal");
    }

    protected DecimalProp(String name, Class<?> type, String fieldType) {
        super(name, type, fieldType);
    }
}
