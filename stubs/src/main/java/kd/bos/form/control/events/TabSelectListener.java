// Stand-in for the host platform: tab select listener.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface TabSelectListener extends EventListener {
    void tabSelected(TabSelectEvent evt);
}
