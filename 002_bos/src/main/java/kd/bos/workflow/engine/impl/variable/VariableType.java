package kd.bos.workflow.engine.impl.variable;

/**
 * A kind of variable value (string, long, date, serialized object...): whether it can hold a value
 * and how the value is written to and read from the stored fields.
 */
public interface VariableType {

    String getTypeName();

    /**
     * Whether this type can hold the value. SerializableType also accepts null.
     */
    boolean isAbleToStore(Object value);

    /**
     * getValue must be able to read back whatever this writes.
     */
    void setValue(Object value, ValueFields valueFields);

    Object getValue(ValueFields valueFields);
}
