/*
 * On each row click in the message-type list, loads the current row's preset flag from msg_type.
 * The delete button is disabled for preset types and enabled otherwise.
 */
package kd.bos.message.config.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IConfirmCallBack;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MessageTypeListPlugin extends AbstractListPlugin implements IConfirmCallBack {

    private static final String DELETEBTN = "baritedelete";

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow row = evt.getCurrentListSelectedRow();
        // With no current row the method returns early, leaving the button state unchanged and
        // skipping the base handler.
        if (row == null) {
            return;
        }

        Long id = (Long) row.getPrimaryKeyValue();
        // Only the current row is checked, even when several rows are selected; the IN filter
        // holds that single id.
        QFilter[] filters = {new QFilter("id", "in", id)};
        DynamicObject[] tplObjects = BusinessDataServiceHelper.load("msg_type", "id, ispreinsdata", filters);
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
        super.listRowClick(evt);
    }

}
