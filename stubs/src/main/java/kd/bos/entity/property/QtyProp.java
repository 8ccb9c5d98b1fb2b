// Stand-in for the host platform: a field of kind decimal.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
    private static final long serialVersionUID = 1L;

    public QtyProp() {
    }

    public QtyProp(String name) {
        super(name, java.math.BigDecimal.class, "decimal");
    }

    protected QtyProp(String name, Class<?> type, String fieldType) {
        super(name, type, fieldType);
    }
}
