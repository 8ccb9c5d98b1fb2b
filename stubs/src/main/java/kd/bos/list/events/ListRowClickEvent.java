// Stand-in for the host platform: a list row click.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.RowClickEvent;

public class ListRowClickEvent extends RowClickEvent {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRow currentListSelectedRow;
    private final ListSelectedRowCollection listSelectedRowCollection;
    private boolean cancel;

    public ListRowClickEvent(Object source, int row, ListSelectedRow currentListSelectedRow,
            ListSelectedRowCollection listSelectedRowCollection) {
        super(source, row);
        this.currentListSelectedRow = currentListSelectedRow;
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public ListSelectedRow getCurrentListSelectedRow() { return currentListSelectedRow; }
    public ListSelectedRowCollection getListSelectedRowCollection() { return listSelectedRowCollection; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
