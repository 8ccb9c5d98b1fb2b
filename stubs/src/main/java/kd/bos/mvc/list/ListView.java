// Stand-in for the host platform: the view of an open list (no grid is drawn; the selection is kept).
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int focusRow = -1;
    private int refreshCount;

    public ListView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }

    /** The user selected rows; the last one takes the focus. */
    public void setSelectedRows(ListSelectedRowCollection rows) {
        this.selectedRows = rows == null ? new ListSelectedRowCollection() : rows;
        this.focusRow = selectedRows.isEmpty() ? -1 : selectedRows.size() - 1;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected ListSelectedRowCollection getOperationRows() {
        return selectedRows;
    }

    @Override
    public void clearSelection() {
        setSelectedRows(null);
    }

    @Override
    public void refresh() {
        refreshCount++;
    }

    /** The index of the focused row among the selected rows; -1 when none. */
    public int getFocusRow() {
        return focusRow < selectedRows.size() ? focusRow : -1;
    }

    @Override
    public Object getFocusRowPkId() {
        int row = getFocusRow();
        return row < 0 ? null : selectedRows.get(row).getPrimaryKeyValue();
    }

    @Override
    public String getBillFormId() {
        FormShowParameter p = getFormShowParameter();
        return p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
    }

    @Override
    public IListModel getListModel() {
        return this::getBillFormId;
    }
}
