/*
 * Runs a two-level audit flow to its first task, opens the running instance's bill page, and
 * terminates the instance from its flowchart. The chart is the last form the bill page shows, and
 * it is loaded with the client params it was shown with. The terminate button asks again on every
 * click, opens the opinion page only on Yes, and the opinion's OK ends the instance and removes
 * its tasks.
 */
package kd.bos.workflow.design.plugin;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The open-bills page's flowchart of a running instance: loaded by the designer, its terminate ends the instance. */
class FlowchartScreensTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void terminateFromTheFlowchartAsksOnceTakesTheOpinionAndEndsTheInstance() throws InterruptedException {
        long approver = newUser();
        // The shapes chain Start, f1, A1, f2, A2, f3, End through their last argument. Both audit
        // nodes name the same new user as participant.
        String key = deploy("fc" + System.nanoTime(), "两级审批", "tst_auditbill", "", shape("Start", "StartSignalEvent", "", "f1"),
                shape("f1", "SequenceFlow", "", "A1"), shape("A1", "AuditTask", "\"name\":\"一审\"," + participant(approver), "f2"),
                shape("f2", "SequenceFlow", "", "A2"), shape("A2", "AuditTask", "\"name\":\"二审\"," + participant(approver), "f3"),
                shape("f3", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
        String bill = newBill();
        signal(key, "tst_auditbill", bill, RequestContext.get().getUserId());
        // The instance id comes from the bill's task row through runJobsUntil. The next assertion
        // fails if no task row was found.
        Long procInstId = runJobsUntil(() -> query("select fprocinstid from t_wf_task where fbusinesskey = ?", bill));
        assertNotNull(procInstId);

        // the process instance list opens the instance's bill page from the workflow home; its flowchart button shows the chart
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_openbills");
        p.setParentFormId("wf_apphome_new");
        p.setCustomParam("BillFormId", "wf_execution");
        p.setCustomParam("rowId", procInstId);
        p.setCustomParam("pkId", bill);
        p.setCustomParam("formId", "tst_auditbill");
        // Each run gets its own random pageId param.
        p.setCustomParam("pageId", UUID.randomUUID().toString());
        FormView bills = new FormView(p);
        bills.bindPlugins();
        assertTrue(bills.open());
        bills.getControl("baritemap1").itemClick("barviewchart", "");
        // The chart is found as the last form the bill page showed after the flowchart button.
        FormShowParameter chartParameter = bills.getShownForms().get(bills.getShownForms().size() - 1);
        assertEquals("wf_viewflowchart", chartParameter.getFormId());
        FormView chart = (FormView) bills.getView(chartParameter.getPageId());
        // load gets back the same client params the chart was shown with, as the client sends
        // them, so the chart reads the instance from them.
        chart.getControl("workflowdesigner").clientCall("load", chartParameter.getClientParams());
        assertTrue(chart.getMessages().isEmpty(), chart.getMessages().toString());
        assertEquals(String.valueOf(procInstId), chart.getModel().getValue("procinstid"));

        // each click asks once; answered No, nothing opens
        chart.getControl("toolbarap").itemClick("feiqi", "");
        // Confirmations add up over the test: 1 after the first click and 2 after the second. This
        // shows each click asks again instead of reusing the earlier No.
        assertEquals(1, chart.getConfirmations().size());
        chart.answerConfirm("feiqi", MessageBoxResult.No, null);
        assertTrue(chart.getShownForms().isEmpty());
        chart.getControl("toolbarap").itemClick("feiqi", "");
        assertEquals(2, chart.getConfirmations().size());
        chart.answerConfirm("feiqi", MessageBoxResult.Yes, null);
        // Only the Yes answer shows a form: the opinion page, as the last shown form.
        FormShowParameter opinionParameter = chart.getShownForms().get(chart.getShownForms().size() - 1);
        assertEquals("wf_adminabandon_option", opinionParameter.getFormId());
        FormView opinion = (FormView) chart.getView(opinionParameter.getPageId());
        opinion.getModel().setValue("opinion", "单据有误");
        opinion.getControl("btnok").click();
        assertTrue(opinion.isClosed());
        assertEquals("success", chart.getMessages().get(0).getKind(), chart.getMessages().toString());
        // The instance counts as ended once its history row has an end time.
        assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)));
        // A count of 0 shows that no task of the instance is left after termination.
        assertEquals(0L, query("select count(*) from t_wf_task where fprocinstid = ?", procInstId));
    }
}
