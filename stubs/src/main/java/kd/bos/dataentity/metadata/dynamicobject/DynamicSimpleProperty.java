// Stand-in for the host platform: a property holding a plain value (number, text, date...).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private static final long serialVersionUID = 1L;
    private Object defaultValue;
    private boolean primaryKey;
    private boolean localizable;
    /** Storage kind of the metadata format: long, int, decimal, string, text, boolean, date. */
    private String fieldType;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public boolean isLocalizable() {
        return localizable;
    }

    public void setLocalizable(boolean localizable) {
        this.localizable = localizable;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        if (localizable) {
            return new OrmLocaleValue();
        }
        if (defaultValue != null) {
            return defaultValue;
        }
        if (fieldType == null) {
            return null;
        }
        switch (fieldType) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "string":
            case "text":
                return "";
            default:
                return null;
        }
    }
}
