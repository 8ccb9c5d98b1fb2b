/*
 * Answers emptiness for collections and maps with null counted as empty, so callers need no
 * separate null check. Each isNotEmpty method is the exact negation of its isEmpty counterpart.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.Collection;
import java.util.Map;

/**
 * Null-safe emptiness checks for collections and maps.
 */
public class CollectionUtil {

    /**
     * Private, so the class is used only through its static methods.
     */
    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }
}
