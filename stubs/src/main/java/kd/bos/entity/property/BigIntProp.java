// Stand-in for the host platform: a field of kind long.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
    private static final long serialVersionUID = 1L;

    public BigIntProp() {
    }

    public BigIntProp(String name) {
        super(name, Long.class, "long");
    }

    protected BigIntProp(String name, Class<?> type, String fieldType) {
        super(name, type, fieldType);
    }
}
