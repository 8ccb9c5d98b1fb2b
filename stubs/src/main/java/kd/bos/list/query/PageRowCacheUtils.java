// Stand-in for the host platform: list page row cache helpers.
package kd.bos.list.query;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageRowCacheUtils {
    private static final Map<String, List<Object>> ROWS = new ConcurrentHashMap<>();

    private PageRowCacheUtils() {
    }

    public static void putPageRows(String pageId, List<Object> rows) {
        ROWS.put(pageId, rows);
    }

    public static List<Object> getPageRows(String pageId) {
        return ROWS.get(pageId);
    }

    /** Forgets the cached rows of a list page. */
    public static void clearPageRowcache(String pageId) {
        if (pageId != null) {
            ROWS.remove(pageId);
        }
    }
}
