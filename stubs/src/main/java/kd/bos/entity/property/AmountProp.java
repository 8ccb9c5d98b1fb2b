// Stand-in for the host platform: a field of kind decimal.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    private static final long serialVersionUID = 1L;

    public AmountProp() {
    }

    public AmountProp(String name) {
        super(name, java.math.BigDecimal.class, "decimal");
    }

    protected AmountProp(String name, Class<?> type, String fieldType) {
        super(name, type, fieldType);
    }
}
