// Stand-in for the host platform: the heads and entry rows of objects, found by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void Parse(DynamicObject[] objects, MainEntityType type) {
        for (DynamicObject o : objects) {
            add(type.getName(), o, 0);
        }
    }

    private void add(String key, DynamicObject o, int row) {
        byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(new ExtendedDataEntity(o, row));
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p);
                for (int i = 0; i < rows.size(); i++) {
                    add(p.getName(), rows.get(i), i);
                }
            }
        }
    }

    public ExtendedDataEntity[] FindByEntityKey(String key) {
        List<ExtendedDataEntity> l = byKey.get(key);
        return l == null ? new ExtendedDataEntity[0] : l.toArray(new ExtendedDataEntity[0]);
    }
}
