// Stand-in for the host platform: a back press on mobile.
package kd.bos.list.events;

import java.util.EventObject;

public class BackPressedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BackPressedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
