// Stand-in for the host platform: saves entity objects (insert or update) on their tables.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return EntityStore.save(dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        return EntityStore.save(objs);
    }

    public static void update(DynamicObject dataEntity) {
        EntityStore.save(new DynamicObject[] {dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
    }

    public static void update(List<DynamicObject> dataEntities) {
        EntityStore.save(dataEntities.toArray(new DynamicObject[0]));
    }
}
