// Stand-in for the host platform: cell click listener.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface CellClickListener extends EventListener {
    default void cellClick(CellClickEvent evt) {
    }

    default void cellDoubleClick(CellClickEvent evt) {
    }
}
