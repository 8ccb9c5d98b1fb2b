// Stand-in for the host platform: a field of kind date.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name, java.util.Date.class, "date");
    }

    protected DateTimeProp(String name, Class<?> type, String fieldType) {
        super(name, type, fieldType);
    }
}
