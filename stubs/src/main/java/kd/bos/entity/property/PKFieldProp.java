// Stand-in for the host platform: a field of kind long.
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
    private static final long serialVersionUID = 1L;

    public PKFieldProp() {
    }

    public PKFieldProp(String name) {
        super(name, Long.class, "long");
    }

    protected PKFieldProp(String name, Class<?> type, String fieldType) {
        super(name, type, fieldType);
    }
}
