// Stand-in for the host platform: a field of kind decimal.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
    private static final long serialVersionUID = 1L;

    public PriceProp() {
    }

    public PriceProp(String name) {
        super(name, java.math.BigDecimal.class, "decimal");
    }

    protected PriceProp(String name, Class<?> type, String fieldType) {
        super(name, type, fieldType);
    }
}
