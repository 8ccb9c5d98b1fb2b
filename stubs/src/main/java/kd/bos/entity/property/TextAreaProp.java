// Stand-in for the host platform: a field of kind text.
package kd.bos.entity.property;

public class TextAreaProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public TextAreaProp() {
    }

    public TextAreaProp(String name) {
        super(name, String.class, "text");
    }

    protected TextAreaProp(String name, Class<?> type, String fieldType) {
        super(name, type, fieldType);
    }
}
