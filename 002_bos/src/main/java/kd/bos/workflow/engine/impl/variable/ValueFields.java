package kd.bos.workflow.engine.impl.variable;

/**
 * The stored form of a variable: its name and its value as text (a variable type writes and reads
 * it).
 */
public interface ValueFields {

    String getName();

    /**
     * May be null; SerializableType stores null this way and reads null text back as null.
     */
    String getTextValue();

    void setTextValue(String textValue);
}
