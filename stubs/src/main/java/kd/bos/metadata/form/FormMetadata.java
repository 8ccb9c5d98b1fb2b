// Stand-in for the host platform: form metadata (designer side): the controls' places.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormMetadata {
    private String id;
    private final List<ControlAp<?>> items = new ArrayList<>();
    private final Map<String, ControlAp<?>> index = new HashMap<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    /** Every place: the root first. */
    public List<ControlAp<?>> getItems() { return items; }

    public ControlAp<?> getRootAp() { return items.isEmpty() ? null : items.get(0); }

    /** Indexes the places by id (and key) for getItem. */
    public void createIndex() {
        index.clear();
        for (ControlAp<?> ap : items) {
            if (ap.getKey() != null) {
                index.put(ap.getKey(), ap);
            }
            if (ap.getId() != null) {
                index.put(ap.getId(), ap);
            }
        }
    }

    public ControlAp<?> getItem(String id) {
        if (index.isEmpty()) {
            createIndex();
        }
        return index.get(id);
    }
}
