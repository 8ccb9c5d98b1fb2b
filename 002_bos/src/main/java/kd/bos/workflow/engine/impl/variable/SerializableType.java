/*
 * Stores any Serializable value, or null, as JSON text in the variable's text field, and reads it
 * back by parsing that text.
 */
package kd.bos.workflow.engine.impl.variable;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Variable type for any serializable value: stored as its JSON text.
 */
public class SerializableType implements VariableType {

    public static final String TYPE_NAME = "serializable";

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public boolean isAbleToStore(Object value) {
        // Null is accepted and is written as null text.
        return value == null || value instanceof Serializable;
    }

    @Override
    public void setValue(Object value, ValueFields valueFields) {
        valueFields.setTextValue(value == null ? null : SerializationUtils.toJsonString(value));
    }

    @Override
    public Object getValue(ValueFields valueFields) {
        String text = valueFields.getTextValue();
        // Null text reads back as null, which mirrors how setValue writes null. Any other text is
        // parsed with Object as the target type, not the value's original class.
        return text == null ? null : SerializationUtils.fromJsonString(text, Object.class);
    }
}
