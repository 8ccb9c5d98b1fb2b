// Stand-in for the host platform: a field of kind string.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public TextProp() {
    }

    public TextProp(String name) {
        super(name, String.class, "string");
    }

    protected TextProp(String name, Class<?> type, String fieldType) {
        super(name, type, fieldType);
    }
}
