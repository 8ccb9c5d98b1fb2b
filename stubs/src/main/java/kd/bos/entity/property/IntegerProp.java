// Stand-in for the host platform: a field of kind int.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public IntegerProp() {
    }

    public IntegerProp(String name) {
        super(name, Integer.class, "int");
    }

    protected IntegerProp(String name, Class<?> type, String fieldType) {
        super(name, type, fieldType);
    }
}
