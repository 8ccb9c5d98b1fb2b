// Stand-in for the host platform: a tab close.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class TabCloseEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<String> tabKeys;

    public TabCloseEvent(Object source, List<String> tabKeys) {
        super(source);
        this.tabKeys = tabKeys;
    }

    public List<String> getTabKeys() { return tabKeys; }
}
