// Stand-in for the host platform: a user list control.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ListSelectedListener;

public class UserList extends BillList {
    private final List<ListSelectedListener> listSelectedListeners = new ArrayList<>();

    public void addListSelectedListener(ListSelectedListener listener) { listSelectedListeners.add(listener); }

    /** The user ended the selection: the listeners get the selected rows. */
    public void endSelect() {
        EndSelectEvent e = new EndSelectEvent(this, getSelectedRows());
        for (ListSelectedListener l : new ArrayList<>(listSelectedListeners)) {
            l.endSelect(e);
        }
    }
}
