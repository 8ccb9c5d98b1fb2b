// Stand-in for the host platform: a plain field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    private static final long serialVersionUID = 1L;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> type, String fieldType) {
        super(name, type, null);
        setFieldType(fieldType);
    }
}
