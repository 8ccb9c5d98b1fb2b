package kd.bos.workflow.engine.management.batchsetting;

import java.io.Serializable;

/**
 * One property set in a batch: the kind of node it applies to (stencil type, "Diagram" for the process), its path in the node's properties and the value.
 */
public class BatchSettingProperty implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Null makes the property apply to every kind of node.
     */
    private String type;
    /**
     * Dot-separated path: "a.b" sets b inside the nested object a.
     */
    private String property;
    private Object value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
