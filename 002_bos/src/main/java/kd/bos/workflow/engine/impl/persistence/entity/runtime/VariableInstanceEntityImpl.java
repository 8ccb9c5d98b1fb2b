/*
 * Persisted variable entity that stores any value as a type tag plus one text column. setValue
 * picks the tag by runtime class, and decode reverses it. getValue decodes lazily and caches the
 * result in transient fields, so after deserialization the first read decodes again. Tags that
 * start with json: carry the class name, so the JSON can be parsed back into that class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 变量值按类型存入文本列：简单类型存其字符串，其它对象存 JSON，类型列记下如何还原。
 */
public class VariableInstanceEntityImpl extends AbstractEntity implements VariableInstanceEntity {

    private static final long serialVersionUID = 1L;

    private static final String TYPE_NULL = "null";
    private static final String TYPE_STRING = "string";
    private static final String TYPE_LONG = "long";
    private static final String TYPE_INTEGER = "integer";
    private static final String TYPE_BOOLEAN = "boolean";
    private static final String TYPE_DOUBLE = "double";
    private static final String TYPE_DECIMAL = "decimal";
    private static final String TYPE_DATE = "date";
    /**
     * Prefix for values stored as JSON; the class name follows it, for example
     * json:java.util.HashMap.
     */
    private static final String TYPE_JSON = "json:";

    /**
     * The cache is transient, so it is never serialized with the entity and starts empty after
     * deserialization.
     */
    private transient Object cachedValue;
    private transient boolean valueCached;

    public VariableInstanceEntityImpl() {
    }

    public VariableInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_variableinstance";
    }

    @Override
    public String getName() {
        return dynamicObject.getString("name");
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public String getTextValue() {
        return dynamicObject.getString("textValue");
    }

    @Override
    public void setTextValue(String textValue) {
        dynamicObject.set("textValue", textValue);
    }

    @Override
    public Object getValue() {
        // The first read decodes and stores the result; later reads return the same object without
        // parsing again.
        if (!valueCached) {
            cachedValue = decode(getType(), getTextValue());
            valueCached = true;
        }
        return cachedValue;
    }

    @Override
    public void setValue(Object value) {
        String type;
        String text;
        // The instanceof checks run in a fixed order; any class not listed falls through to JSON.
        if (value == null) {
            type = TYPE_NULL;
            text = null;
        } else if (value instanceof String) {
            type = TYPE_STRING;
            text = (String) value;
        } else if (value instanceof Long) {
            type = TYPE_LONG;
            text = value.toString();
        } else if (value instanceof Integer) {
            type = TYPE_INTEGER;
            text = value.toString();
        } else if (value instanceof Boolean) {
            type = TYPE_BOOLEAN;
            text = value.toString();
        } else if (value instanceof Double) {
            type = TYPE_DOUBLE;
            text = value.toString();
        } else if (value instanceof BigDecimal) {
            type = TYPE_DECIMAL;
            text = value.toString();
        } else if (value instanceof Date) {
            // Stores epoch milliseconds, so new Date(1000L) becomes "1000" and decodes back to the
            // same instant.
            type = TYPE_DATE;
            text = String.valueOf(((Date) value).getTime());
        } else {
            // Example: a HashMap gives type json:java.util.HashMap and its JSON text.
            type = TYPE_JSON + value.getClass().getName();
            text = JSON.toJSONString(value);
        }
        setType(type);
        setTextValue(text);
        // The original object is cached, so a read right after a write returns this same instance
        // rather than a decoded copy.
        cachedValue = value;
        valueCached = true;
    }

    private static Object decode(String type, String text) {
        // A null type, a null tag or null text decodes to null; a string tag with null text also
        // yields null because the text itself is returned.
        if (type == null || TYPE_NULL.equals(type) || text == null) {
            return TYPE_STRING.equals(type) ? text : null;
        }
        switch (type) {
            case TYPE_STRING:
                return text;
            case TYPE_LONG:
                return Long.valueOf(text);
            case TYPE_INTEGER:
                return Integer.valueOf(text);
            case TYPE_BOOLEAN:
                return Boolean.valueOf(text);
            case TYPE_DOUBLE:
                return Double.valueOf(text);
            case TYPE_DECIMAL:
                return new BigDecimal(text);
            case TYPE_DATE:
                return new Date(Long.parseLong(text));
            default:
                if (type.startsWith(TYPE_JSON)) {
                    try {
                        // The class name after the prefix drives typed parsing; if the class
                        // cannot be loaded, the text is parsed into a generic JSON structure
                        // instead.
                        return JSON.parseObject(text, Class.forName(type.substring(TYPE_JSON.length())));
                    } catch (ClassNotFoundException e) {
                        return JSON.parse(text);
                    }
                }
                // An unknown tag without the JSON prefix returns the raw text.
                return text;
        }
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }
}
