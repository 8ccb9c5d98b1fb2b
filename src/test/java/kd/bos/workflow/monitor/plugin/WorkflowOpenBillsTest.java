/*
 * Opens wf_openbills under msg_center with the custom parameters the message centre passes. It
 * checks that baritemap1 is hidden and that the first form shown is er_expensebill with pk 4711 in
 * view status. That form must target billspanel and carry the process instance id and the toApply
 * and message-centre flags. The view must also have sent actions to itself, and closing the bill
 * page, found by the page id that was passed in, must close the outer page.
 */
package kd.bos.workflow.monitor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** Opening a bill from the message centre embeds it read-only; closing it closes the page. */
class WorkflowOpenBillsTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void messageCentreOpensTheBillReadOnlyInThePanel() {
        long procInst = System.nanoTime();
        String billPage = UUID.randomUUID().toString();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_openbills");
        p.setParentFormId("msg_center");
        p.setCustomParam("BillFormId", "wf_execution");
        // rowId is passed as a long and procInstId as its string form; the bill's
        // processInstanceId is expected to equal the long.
        p.setCustomParam("rowId", procInst);
        p.setCustomParam("procInstId", String.valueOf(procInst));
        p.setCustomParam("pkId", "4711");
        p.setCustomParam("formId", "er_expensebill");
        p.setCustomParam("pageId", billPage);
        p.setCustomParam("type", "toApply");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());

        assertFalse(view.getControl("baritemap1").isVisible());
        BillShowParameter bill = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("er_expensebill", bill.getFormId());
        assertEquals("4711", bill.getPkId());
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        assertEquals("billspanel", bill.getOpenStyle().getTargetKey());
        // The (Object) cast compares boxed objects, so the parameter has to be the same Long and
        // not a string.
        assertEquals((Object) procInst, bill.getCustomParam("processInstanceId"));
        // The toApply type shows up on the bill as istoapplyorapplyed set to true.
        assertEquals(Boolean.TRUE, bill.getCustomParam("istoapplyorapplyed"));
        assertEquals(Boolean.TRUE, bill.getCustomParam("fromMsgCenter"));
        assertTrue(view.getSentActions().contains(view));

        // The bill page is looked up by the random pageId passed in above.
        view.getView(billPage).close();
        assertTrue(view.isClosed());
    }
}
