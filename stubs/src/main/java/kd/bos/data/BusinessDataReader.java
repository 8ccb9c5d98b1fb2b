// Stand-in for the host platform: reads whole entity objects by id.
package kd.bos.data;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.orm.impl.EntityStore;

public class BusinessDataReader {
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
        List<DynamicObject> l = EntityStore.loadByIds((EntityType) type, Arrays.asList(pks));
        return l.toArray(new DynamicObject[0]);
    }

    /** Reads one stored object; objects of Java class types are not stored by this host (null). */
    public static Object read(Object pk, DynamicObjectType type, boolean loadReferenceData) {
        return type instanceof EntityType ? EntityStore.loadOne(type, pk) : null;
    }

    /** Loads the referenced objects of every reference field now. */
    public static void loadRefence(Object[] dataEntities, kd.bos.dataentity.metadata.IDataEntityType type) {
        for (Object o : dataEntities) {
            if (o instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) o;
                for (kd.bos.dataentity.metadata.IDataEntityProperty p : d.getDynamicObjectType().getProperties()) {
                    if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) {
                        d.get(p);
                    }
                }
            }
        }
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type, Boolean loadReferenceData) {
        return EntityStore.loadOne(type, pk);
    }
}
