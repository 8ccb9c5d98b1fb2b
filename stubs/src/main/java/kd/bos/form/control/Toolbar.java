// Stand-in for the host platform: a toolbar control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Toolbar extends Control {
    private final List<Map<String, Object>> items = new ArrayList<>();

    /** Adds items (as the client draws them) to this toolbar. */
    public void addControls(List<Map<String, Object>> controls) {
        if (controls != null) {
            items.addAll(controls);
        }
    }

    public List<Map<String, Object>> getAddedControls() { return items; }
}
