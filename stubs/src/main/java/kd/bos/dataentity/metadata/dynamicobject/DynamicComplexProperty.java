// Stand-in for the host platform: a property referring to one object of another entity (its column holds the id).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.EntityStore;

public class DynamicComplexProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    /** Number of the referenced entity. */
    protected String refEntity;

    public DynamicComplexProperty() {
        propertyType = DynamicObject.class;
    }

    public DynamicComplexProperty(String name, String refEntity) {
        super(name, DynamicObject.class);
        this.refEntity = refEntity;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public DynamicObjectType getComplexType() {
        return refEntity == null ? null : EntityMetadataCache.getDataEntityType(refEntity);
    }

    /** Loads the referenced object by id; null when it is not stored. */
    public DynamicObject loadReference(Object id) {
        if (refEntity == null || id == null) {
            return null;
        }
        return EntityStore.loadOne(EntityMetadataCache.getDataEntityType(refEntity), id);
    }
}
