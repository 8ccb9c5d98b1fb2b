// Stand-in for the host platform: list select listener.
package kd.bos.list.events;

import java.util.EventListener;

public interface ListSelectedListener extends EventListener {
    void endSelect(EndSelectEvent evt);
}
