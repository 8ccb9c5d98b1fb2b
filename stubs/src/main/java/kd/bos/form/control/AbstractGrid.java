// Stand-in for the host platform: a grid control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();

    /** The grid's selection: the focus row and the selected rows. */
    public class EntryState {
        private int focusRow = -1;
        private int[] selectedRows = new int[0];
        private int pageRows = 20;

        /** The key of the entry the grid shows (the grid's key). */
        public String getKey() { return AbstractGrid.this.getKey(); }
        public int getFocusRow() { return focusRow; }
        /** How many rows one page of the grid shows. */
        public int getPageRows() { return pageRows; }
        public void setPageRows(int pageRows) { this.pageRows = pageRows; }
        public void setFocusRow(int focusRow) { this.focusRow = focusRow; }
        public int[] getSelectedRows() { return selectedRows.clone(); }
        public void setSelectedRows(int[] selectedRows) { this.selectedRows = selectedRows == null ? new int[0] : selectedRows.clone(); }
    }

    public EntryState getEntryState() { return entryState; }

    public void addRowClickListener(RowClickEventListener listener) { rowClickListeners.add(listener); }

    /** Selects rows and puts the focus on one of them. */
    public void selectRows(int[] rows, int focusRow) {
        entryState.setSelectedRows(rows);
        entryState.setFocusRow(focusRow);
    }

    /** Selects one row and puts the focus on it. */
    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    /** A row of the grid was clicked: the focus moves there and the listeners run. */
    public void rowClick(int row) {
        entryState.setFocusRow(row);
        entryState.setSelectedRows(new int[] {row});
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }
}
