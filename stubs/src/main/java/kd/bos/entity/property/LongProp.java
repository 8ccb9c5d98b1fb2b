// Stand-in for the host platform: a field of kind long.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public LongProp() {
    }

    public LongProp(String name) {
        super(name, Long.class, "long");
    }

    protected LongProp(String name, Class<?> type, String fieldType) {
        super(name, type, fieldType);
    }
}
