/*
 * Sets up the template-scene list. Multi-row selection is switched on when the caller passes a
 * custom flag. On each row click the delete button is disabled if any selected scene is preset
 * data, and enabled otherwise. Each click reloads only the id and preset flag of the selected rows
 * from msg_tplscene.
 */
package kd.bos.message.config.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IConfirmCallBack;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MessageTemplateSceneListPlugin extends AbstractListPlugin implements IConfirmCallBack {

    /**
     * Key of the delete toolbar item whose enabled state listRowClick toggles on every click.
     */
    private static final String DELETEBTN = "tplscenedelete";

    /**
     * 按参数开启列表多选
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The cast assumes the form is shown as a list; the multi-select flag is a custom
        // parameter of that show parameter.
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        Object f7MultiSelect = listShowParameter.getCustomParam("sceneF7MultiSelect");//多选参数
        // The null check comes first, so a caller that passes no flag keeps single selection; a
        // non-Boolean value would fail the unboxing cast.
        if (f7MultiSelect != null && (boolean) f7MultiSelect) {
            BillList billList = getControl("billlistap");
            billList.setMulti(true);
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRowCollection rows = evt.getListSelectedRowCollection();
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow listSelectedRow : rows) {
            Long id = (Long) listSelectedRow.getPrimaryKeyValue();
            ids.add(id);
        }
        // Every selected key, not only the clicked row, goes into one IN filter. One preset row
        // among, say, three selected rows is enough to disable delete.
        QFilter[] filters = {new QFilter("id", "in", ids)};
        DynamicObject[] tplObjects = BusinessDataServiceHelper.load("msg_tplscene", "id, ispreinsdata", filters);
        boolean isPreinsdata = false;
        for (int i = 0; i < tplObjects.length; i++) {
            DynamicObject tplObject = tplObjects[i];
            if (tplObject.getBoolean("ispreinsdata")) {
                isPreinsdata = true;
                break;
            }
        }
        if (isPreinsdata) {
            this.getView().setEnable(Boolean.FALSE, new String[]{DELETEBTN});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{DELETEBTN});
        }
        // The base handler runs only after the delete button state has been set.
        super.listRowClick(evt);
    }

}
