// Stand-in for the host platform: a list's user settings, kept per list.
package kd.bos.mvc.list;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ListUserConfig {
    private static final Map<String, ListUserConfig> STORE = new ConcurrentHashMap<>();
    private int pageRows = 20;

    public int getPageRows() { return pageRows; }
    public void setPageRows(int pageRows) { this.pageRows = pageRows; }

    /** Keeps these settings for the given list key. */
    public void store(String key) {
        STORE.put(key, this);
    }

    public static ListUserConfig load(String key) {
        return STORE.get(key);
    }
}
