// Stand-in for the host platform: a control's place on a form (designer metadata).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private boolean hidden;
    private String visible;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    /** Where the control shows, as the designer keeps it (e.g. "pc,mobile"); null means everywhere. */
    public String getVisible() { return visible; }
    public void setVisible(String visible) { this.visible = visible; }

    /** The control as the client draws it: its id, key, name and type. */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id == null ? key : id);
        m.put("key", key);
        if (name != null) {
            m.put("name", name);
        }
        m.put("type", getClass().getSimpleName());
        if (hidden) {
            m.put("hidden", Boolean.TRUE);
        }
        return m;
    }
}
