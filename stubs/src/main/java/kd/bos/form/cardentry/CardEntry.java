// Stand-in for the host platform: a card entry control.
package kd.bos.form.cardentry;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private final Map<String, Boolean> childVisible = new LinkedHashMap<>();

    /** Shows or hides child controls of one card (row). */
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            childVisible.put(row + ":" + k, visible);
        }
    }

    public boolean isChildVisible(int row, String key) {
        return childVisible.getOrDefault(row + ":" + key, Boolean.TRUE);
    }
}
