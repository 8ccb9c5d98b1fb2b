// Stand-in for the host platform: tab close listener.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface TabCloseListener extends EventListener {
    void tabClose(TabCloseEvent evt);
}
