/*
 * Drives the wf_mobuserlist picker through its user list control's endSelect and the view's close.
 * When required users are passed as a bracketed id list and one is not selected, the picker must
 * stay open and answer a close with a tip message. Without required users, or once every required
 * id is selected, endSelect closes it.
 */
package kd.bos.workflow.runtime.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.list.UserList;
import kd.bos.mvc.form.FormView;

/** The mobile person picker: leaving out a required person keeps it open with a tip; otherwise it closes. */
class BosMobileUserListDynPlugInTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * A null argument leaves the required-person parameter unset, which is the free case checked
     * after the restricted one.
     */
    private static FormView open(String requiredUsers) {
        MobileFormShowParameter p = new MobileFormShowParameter();
        p.setFormId("wf_mobuserlist");
        if (requiredUsers != null) {
            p.setCustomParam("selectedPersonValueForRequired", requiredUsers);
        }
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void aMissingRequiredPersonKeepsThePickerOpen() {
        // The current user is required, but nothing is selected before endSelect.
        FormView view = open("[" + RequestContext.get().getCurrUserId() + "]");
        ((UserList) view.getControl("userlist")).endSelect();
        assertFalse(view.isClosed());
        view.close();
        assertFalse(view.isClosed());
        assertEquals("tip", view.getMessages().get(0).getKind());

        FormView free = open(null);
        ((UserList) free.getControl("userlist")).endSelect();
        assertTrue(free.isClosed());
    }

    @Test
    void choosingEveryRequiredPersonLetsThePickerClose() {
        long me = RequestContext.get().getCurrUserId();
        FormView view = open("[" + me + "]");
        UserList list = (UserList) view.getControl("userlist");
        // Selecting exactly the one required id, the current user, is enough for endSelect to
        // close the view.
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(me));
        list.setSelectedRows(rows);
        list.endSelect();
        assertTrue(view.isClosed());
    }
}
