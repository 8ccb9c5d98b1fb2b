// Stand-in for the host platform: the list grid control.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.orm.query.QFilter;

public class BillList extends AbstractGrid {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private boolean multi = true;
    private String orderBy;
    private QFilter filter;
    private final List<Consumer<EventObject>> selectAllListeners = new ArrayList<>();
    private final List<Consumer<EventObject>> clearSelectionListeners = new ArrayList<>();

    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }
    public void setSelectedRows(ListSelectedRowCollection rows) { this.selectedRows = rows == null ? new ListSelectedRowCollection() : rows; }
    public boolean isMulti() { return multi; }
    public void setMulti(boolean multi) { this.multi = multi; }
    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
    public QFilter getFilter() { return filter; }
    public void setFilter(QFilter filter) { this.filter = filter; }

    public void addListRowSelectAllListeners(Consumer<EventObject> listener) { selectAllListeners.add(listener); }
    public void addClearSelectionListener(Consumer<EventObject> listener) { clearSelectionListeners.add(listener); }

    /** The user selected all rows: they become the selection and the listeners run. */
    public void selectAll(ListSelectedRowCollection rows) {
        setSelectedRows(rows);
        EventObject e = new EventObject(this);
        selectAllListeners.forEach(l -> l.accept(e));
    }

    /** The user cleared the selection: the listeners run. */
    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
        EventObject e = new EventObject(this);
        clearSelectionListeners.forEach(l -> l.accept(e));
    }
}
