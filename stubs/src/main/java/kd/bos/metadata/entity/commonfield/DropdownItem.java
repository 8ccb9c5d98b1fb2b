// Stand-in for the host platform: one item of a toolbar item's dropdown.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class DropdownItem {
    private String key;
    private LocaleString title;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getTitle() { return title; }
    public void setTitle(LocaleString title) { this.title = title; }

    /** The item as the client draws it. */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", key);
        m.put("title", title);
        return m;
    }
}
