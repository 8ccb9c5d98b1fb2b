// Stand-in for the host platform: the page cache of an open form, kept in memory.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class PageCache implements IPageCache {
    private final String pageId;
    private final Map<String, String> values = new LinkedHashMap<>();

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public synchronized String get(String key) {
        return values.get(key);
    }

    @Override
    public synchronized void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public synchronized void put(Map<String, String> map) {
        if (map != null) {
            map.forEach(this::put);
        }
    }

    @Override
    public synchronized void remove(String key) {
        values.remove(key);
    }

    /** Changes are kept at once here, so there is nothing left to save. */
    @Override
    public void saveChanges() {
    }

    @Override
    public synchronized Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }
}
