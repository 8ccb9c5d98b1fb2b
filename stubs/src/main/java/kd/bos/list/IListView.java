// Stand-in for the host platform: the view of an open list.
package kd.bos.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    void clearSelection();

    void refresh();

    Object getFocusRowPkId();

    String getBillFormId();

    IListModel getListModel();
}
