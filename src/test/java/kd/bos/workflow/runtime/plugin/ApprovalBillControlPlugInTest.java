/*
 * Opens tst_auditbill twice with different workflow custom parameters and checks toolbar
 * visibility. With VIEWBILL set and fromMsgCenter false, the main toolbar and the save button must
 * be hidden. With istoapplyorapplyed true and showBillBtnsWhenToApplyOrApplyed given as the string
 * "true", the save button must be visible.
 */
package kd.bos.workflow.runtime.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.bill.BillView;

/** A bill opened from the workflow: viewed from the process list its buttons are hidden; the initiator may be shown them. */
class ApprovalBillControlPlugInTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Sets the form id on the caller's parameter, so each case only supplies its own custom
     * parameters.
     */
    private static BillView open(BillShowParameter p) {
        p.setFormId("tst_auditbill");
        BillView view = new BillView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void buttonsAreHiddenWhenViewedAndShownToTheInitiatorOnRequest() {
        BillShowParameter viewed = new BillShowParameter();
        viewed.setCustomParam("VIEWBILL", Boolean.TRUE);
        viewed.setCustomParam("fromMsgCenter", Boolean.FALSE);
        BillView v = open(viewed);
        assertFalse(v.getControl("tbmain").isVisible());
        assertFalse(v.getControl("btnsave").isVisible());

        BillShowParameter mine = new BillShowParameter();
        mine.setCustomParam("istoapplyorapplyed", Boolean.TRUE);
        mine.setCustomParam("showBillBtnsWhenToApplyOrApplyed", "true");
        BillView m = open(mine);
        assertTrue(m.getControl("btnsave").isVisible());
    }
}
