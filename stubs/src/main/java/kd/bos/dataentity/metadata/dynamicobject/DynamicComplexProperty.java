// Stand-in for the host platform: a property referring to one object of another entity (its column holds the id).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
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
        if (!EntityMetadataCache.exists(refEntity)) {
            // no metadata for the referenced entity in this host: an object holding only its id
            DynamicObjectType t = new DynamicObjectType(refEntity);
            DynamicSimpleProperty pk = new DynamicSimpleProperty("id", Object.class, null);
            pk.setPrimaryKey(true);
            t.addProperty(pk);
            DynamicObject o = new DynamicObject(t);
            o.set("id", id);
            return o;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(refEntity);
        Object key = id;
        ISimpleProperty pk = type.getPrimaryKey();
        if (pk instanceof DynamicSimpleProperty && "long".equals(((DynamicSimpleProperty) pk).getFieldType()) && !(id instanceof Long)) {
            key = Long.valueOf(id.toString().trim());
        }
        return EntityStore.loadOne(type, key);
    }
}
