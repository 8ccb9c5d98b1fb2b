// Stand-in for the host platform: form and entity metadata store. An entity's metadata id is its number;
// designer metadata is built from the entity metadata files the ORM reads.
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.EntityMetadataCache;

public class MetadataDao {
    private static final Map<String, Object> RUNTIME = new ConcurrentHashMap<>();

    private MetadataDao() {
    }

    /** The metadata id of a form or entity number; null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.exists(number) ? number : null;
    }

    public static String getNumberById(String id) {
        return id;
    }

    public static String getEntityNumberById(String id) {
        return id;
    }

    /** True when the number is already taken by a form or entity. */
    public static boolean checkNumber(String number) {
        return EntityMetadataCache.exists(number);
    }

    public static Object readMeta(String id, MetaCategory category) {
        return new MetadataReader().readMeta(id, category);
    }

    /** Runtime metadata, built once per id and category. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (id == null) {
            return null;
        }
        return RUNTIME.computeIfAbsent(category + ":" + id, k -> readMeta(id, category));
    }

    /** Drops the runtime metadata of a number so that the next read builds it again. */
    public static void rebuildRuntimeMetaByNumber(String number) {
        for (MetaCategory c : MetaCategory.values()) {
            RUNTIME.remove(c + ":" + number);
        }
    }
}
