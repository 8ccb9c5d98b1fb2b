// Stand-in for the host platform: a field of kind boolean.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public BooleanProp() {
    }

    public BooleanProp(String name) {
        super(name, Boolean.class, "boolean");
    }

    protected BooleanProp(String name, Class<?> type, String fieldType) {
        super(name, type, fieldType);
    }
}
