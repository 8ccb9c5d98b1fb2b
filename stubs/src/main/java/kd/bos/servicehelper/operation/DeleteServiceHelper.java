// Stand-in for the host platform: deletes entity objects (head, texts, entries).
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(EntityMetadataCache.getDataEntityType(entityName), filters);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return EntityStore.delete((MainEntityType) type, Arrays.asList(pks));
    }

    public static int delete(String entityName, Object[] pks) {
        return EntityStore.delete(EntityMetadataCache.getDataEntityType(entityName), Arrays.asList(pks));
    }
}
