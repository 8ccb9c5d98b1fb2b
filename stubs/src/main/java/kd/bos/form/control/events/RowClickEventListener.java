// Stand-in for the host platform: row click listener.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface RowClickEventListener extends EventListener {
    default void entryRowClick(RowClickEvent evt) {
    }

    default void entryRowDoubleClick(RowClickEvent evt) {
    }
}
