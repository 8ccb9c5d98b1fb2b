// Stand-in for the host platform: an entity type read from the metadata files (number, table, fields).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** Table of the multi-language fields. */
    public String getLocaleTable() {
        return alias + "_l";
    }

    public boolean hasLocaleFields() {
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof ISimpleProperty && ((ISimpleProperty) p).isLocalizable()) {
                return true;
            }
        }
        return false;
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
}
