// Stand-in for the host platform: mobile form helpers, from the entity metadata files.
package kd.bos.form.plugin.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MobileFormUtils {
    private MobileFormUtils() {
    }

    /** The fields of a bill's mobile form: key to display name (the head fields of the entity). */
    public static Map<String, String> getItems(String entityNumber) {
        Map<String, String> items = new LinkedHashMap<>();
        if (!EntityMetadataCache.exists(entityNumber)) {
            return items;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (IDataEntityProperty p : type.getProperties()) {
            items.put(p.getName(), p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
        }
        return items;
    }

    /** The bill summaries set up for a bill's mobile form: id to name. The host keeps none here. */
    public static Map<String, String> getBillSummarys(String entityNumber) {
        return new LinkedHashMap<>();
    }
}
