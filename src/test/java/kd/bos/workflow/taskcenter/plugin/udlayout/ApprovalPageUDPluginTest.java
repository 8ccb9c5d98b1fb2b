/*
 * Drives the task centre's approval pages on the booted engine. startAuditFlow deploys a
 * submit-then-approve flow for bos_user bill "1" and signals it. open builds wf_approvalbill for a
 * task to handle. Each test waits through runJobsUntil for the approval task, switches the request
 * user to the approver, acts on the page, and restores user 1 in a finally block. The checks cover
 * the embedded bill and approval record, the flowchart form, refusal without an opinion, the
 * decision combo, feedback, the common comments dialog, the CRM page, a task that is gone, and a
 * two-node flow on tst_auditbill.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.Launcher;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.taskcenter.plugin.ApprovalPageAuditCommentPlugin;

/**
 * The task centre's approval page (the approval and the full-page plug-ins): opened for a live approval task it
 * embeds the bill and its approval record, shows the flowchart, and a decision completes the task.
 */
public class ApprovalPageUDPluginTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /** Deploys start - submit - approve (with the decisions Consent and Reject) - end for bos_user, starts it, returns the instance. */
    public static Long startAuditFlow(long approver) {
        // The same participant is set on both the submit node and the approval node.
        String part = participant(approver);
        String key = deploy("ap" + System.nanoTime(), "审批流", "bos_user", "", shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1"),
                shape("f1", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"提交\"," + part, "f2"), shape("f2", "SequenceFlow", "", "UT2"),
                shape("UT2", "AuditTask", "\"name\":\"审批\",\"decisionOptions\":[{\"id\":\"d1\",\"number\":\"Consent\",\"name\":\"同意\","
                        + "\"auditType\":\"approve\"},{\"id\":\"d2\",\"number\":\"Reject\",\"name\":\"驳回\",\"auditType\":\"reject\"}]," + part, "f3"),
                shape("f3", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
        // Signals bill "1" as the current user. The key is new, so the query below needs no
        // business key to find the single root execution.
        signal(key, "bos_user", "1", RequestContext.get().getUserId());
        return query("select e.fid from t_wf_execution e join t_wf_procdef d on d.fid = e.fprocdefid where d.fkey = ? and e.fparentid = 0", key);
    }

    /** The approval page as the task centre opens it for a task to handle. */
    private static FormView open(Long taskId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_approvalbill");
        p.setCustomParam("taskId", String.valueOf(taskId));
        // "toHandle" opens the page for a task waiting on the current user, so callers switch to
        // the approver before calling open.
        p.setCustomParam("type", "toHandle");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void clickingADecisionOnThePageCompletesTheTaskAndEndsTheProcess() throws InterruptedException {
        long approver = newUser();
        Long procInstId = startAuditFlow(approver);
        Long taskId = runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT2'", procInstId));
        assertNotNull(taskId);

        RequestContext.get().setUserId(String.valueOf(approver));
        try {
            FormView view = open(taskId);
            ApprovalRecord record = view.getControl("approvalrecordap");
            assertTrue(view.getMessages().isEmpty(), view.getMessages().toString());
            // The bill shown first is bill "1" of bos_user, the one startAuditFlow signalled.
            FormShowParameter bill = view.getShownForms().get(0);
            assertEquals("bos_user", bill.getFormId());
            assertEquals("1", bill.getCustomParam("pkId"));
            assertEquals(procInstId, record.getParameters().get("procInstId"));
            // The approval record is tied to the instance and to the embedded bill's page id.
            assertEquals(bill.getPageId(), record.getParameters().get("pageId"));
            assertFalse(record.getArData().isEmpty());

            // btnworkflow on toolbarap1 opens the flowchart as the second shown form.
            view.getControl("toolbarap1").itemClick("btnworkflow", "");
            FormShowParameter chart = view.getShownForms().get(1);
            assertEquals("wf_viewflowchart", chart.getFormId());
            // The cast to Object makes String.valueOf take its Object overload. Without it, the
            // generic result could bind to the char[] overload and fail the cast.
            assertEquals(String.valueOf(procInstId), String.valueOf((Object) chart.getCustomParam("procInstId")));

            view.getModel().setValue("msg_approval", "");
            view.getControl("Consent").click();
            assertFalse(view.isClosed(), "a decision without an opinion is refused");
            // The refusal is a "tip", and the page stays open.
            assertEquals("tip", view.getMessages().get(0).getKind());
            ((RichTextEditor) view.getControl("rich_msg_approval")).setText("<p>同意</p>");
            view.getControl("Consent").click();
            assertTrue(view.isClosed(), view.getMessages().toString());
        } finally {
            RequestContext.get().setUserId("1");
        }
        // the decision's compensation job completes the task: its comment, its history, the process going on
        assertNotNull(runJobsUntil(() -> query("select count(*) from t_wf_task where fid = ?", taskId) == 0 ? taskId : null));
        assertNotNull(query("select fid from t_wf_hitaskinst where fid = ? and fendtime is not null", taskId));
        // The LIKE pattern matches only if the stored message starts with the text itself, not
        // with the HTML paragraph tag that was entered.
        assertNotNull(query("select c.fid from t_wf_hicomment c join t_wf_hicomment_l l on l.fid = c.fid where c.ftaskid = ? and l.fmessage like ?",
                taskId, "同意%"), "the comment is kept with the decision");
        assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)));
    }

    /** The bill's form names the bill-control plug-in: on each of two approval tasks its bill opens as a bill, the page sets up. */
    @Test
    void aBillWithTheBillControlPlugInOpensOnEachOfTwoTasksAndTheProcessEnds() throws InterruptedException {
        long approver = newUser();
        String part = participant(approver);
        String audit = "\"decisionOptions\":[{\"id\":\"d1\",\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\"}]," + part;
        // Two approval nodes, A1 and A2, on tst_auditbill, both for the same approver and both
        // offering only Consent.
        String key = deploy("ap2" + System.nanoTime(), "两级审批", "tst_auditbill", "", shape("Start", "StartSignalEvent", "", "f1"),
                shape("f1", "SequenceFlow", "", "A1"), shape("A1", "AuditTask", "\"name\":\"一审\"," + audit, "f2"),
                shape("f2", "SequenceFlow", "", "A2"), shape("A2", "AuditTask", "\"name\":\"二审\"," + audit, "f3"),
                shape("f3", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
        String bill = newBill();
        signal(key, "tst_auditbill", bill, RequestContext.get().getUserId());
        // The instance id is read from the bill's first task, because this flow has no
        // root-execution lookup by key.
        Long procInstId = runJobsUntil(() -> query("select fprocinstid from t_wf_task where fbusinesskey = ?", bill));
        for (String node : new String[] {"A1", "A2"}) {
            // The A2 task only appears once A1's decision has been carried on by the jobs, so each
            // pass waits for its own node.
            Long taskId = runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = ?", procInstId, node));
            RequestContext.get().setUserId(String.valueOf(approver));
            try {
                FormView view = open(taskId);
                assertTrue(view.getMessages().isEmpty(), view.getMessages().toString());
                // The embedded page must be a BillView, meaning the bill opens as a bill.
                assertTrue(view.getView(view.getShownForms().get(0).getPageId()) instanceof BillView);
                assertTrue(view.getControl("toolbarap1").isVisible());
                assertFalse(((ApprovalRecord) view.getControl("approvalrecordap")).getArData().isEmpty());
                ((RichTextEditor) view.getControl("rich_msg_approval")).setText("<p>同意</p>");
                view.getControl("Consent").click();
                assertTrue(view.isClosed(), view.getMessages().toString());
            } finally {
                RequestContext.get().setUserId("1");
            }
        }
        assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)));
    }

    /** A live approval task of a new approver (who becomes the current user), or null. */
    private static Long approvalTaskOfNewApprover() throws InterruptedException {
        long approver = newUser();
        Long procInstId = startAuditFlow(approver);
        Long taskId = runJobsUntil(() -> query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT2'", procInstId));
        RequestContext.get().setUserId(String.valueOf(approver));
        return taskId;
    }

    @Test
    void pickingADecisionFillsInItsTextFeedbackSentOnItsTabIsListedAndItsCommentsDialogReturnsAComment() throws InterruptedException {
        Long taskId = approvalTaskOfNewApprover();
        try {
            FormView view = open(taskId);
            // A combo value joins the option id, number and audit type with "_and_". For example,
            // d1_and_Consent_and_approve is the first option from startAuditFlow. Picking it
            // writes that option's name into msg_approval.
            view.getModel().setValue(ApprovalPageAuditCommentPlugin.COMBO_DECISION, "d1_and_Consent_and_approve");
            assertEquals("同意", String.valueOf(view.getModel().getValue("msg_approval")));
            view.getModel().setValue(ApprovalPageAuditCommentPlugin.COMBO_DECISION, "d2_and_Reject_and_reject");
            assertEquals("驳回", String.valueOf(view.getModel().getValue("msg_approval")));

            // the second decision is an item of the decision button's drop-down; without an opinion it is refused
            view.getModel().setValue("msg_approval", "");
            // itemClick on the Consent control picks Reject from its drop-down list.
            view.getControl("Consent").itemClick("Reject", "Reject");
            assertTrue(view.getMessages().get(0).getText().contains("审批意见"), view.getMessages().toString());
            assertFalse(view.isClosed());

            view.getControl("btnsubmit_feedback").click();
            // The empty-feedback refusal is the second message, of kind "message", after the
            // earlier refusal.
            assertEquals("message", view.getMessages().get(1).getKind(), "an empty feedback is refused");
            view.getModel().setValue("msg_feedback", "请补充发票");
            view.getControl("btnsubmit_feedback").click();
            // One row only, since the empty first submit added none.
            assertEquals(1, view.getModel().getEntryRowCount("entryentity_feedback"));
            assertTrue(String.valueOf(view.getModel().getValue("textfield_feedbackcontent", 0)).contains("请补充发票"));

            // the common comments dialog, opened from the page, lists the node's comments for the decision and returns the one clicked
            FormShowParameter c = new FormShowParameter();
            c.setFormId("wf_udcommonauditcomment");
            c.setParentPageId(view.getPageId());
            // The dialog's inputs arrive as JSON strings: one comment for Consent, one decision
            // option, and Consent as the default decision.
            c.setCustomParam("auditCommentList", "[{\"id\":\"c1\",\"content\":\"同意，按计划执行\",\"decision\":\"Consent\"}]");
            c.setCustomParam("decisionOptionList", "[{\"id\":\"d1\",\"number\":\"Consent\",\"auditType\":\"approve\"}]");
            c.setCustomParam("defultDesionNumber", "Consent");
            FormView comments = new FormView(c);
            comments.bindPlugins();
            assertTrue(comments.open());
            assertEquals(1, comments.getModel().getEntryRowCount("consententryentity"));
            ((EntryGrid) comments.getControl("consententryentity")).rowClick(0);
            assertEquals("同意，按计划执行", String.valueOf(comments.getReturnData()));
            assertTrue(comments.isClosed());
        } finally {
            RequestContext.get().setUserId("1");
        }
    }

    @Test
    void theCrmPageAsksForAnOpinionThenCompletesTheTaskWithIt() throws InterruptedException {
        Long taskId = approvalTaskOfNewApprover();
        try {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("wf_mcenter_crmapproval");
            // Here taskId is passed as a Long; open passes it as a string.
            p.setCustomParam("taskId", taskId);
            p.setCustomParam("type", "toHandle");
            FormView view = new FormView(p);
            view.bindPlugins();
            assertTrue(view.open());
            view.getControl("btnsubmit_crm").click();
            // A submit without an opinion gives a "tip", and the page stays open.
            assertEquals("tip", view.getMessages().get(0).getKind());
            view.getModel().setValue("auditMessage_crm", "客户已确认");
            view.getControl("btnsubmit_crm").click();
            assertTrue(view.isClosed(), view.getMessages().toString());
        } finally {
            RequestContext.get().setUserId("1");
        }
        // Waits until the count of the task's rows drops to 0, the same mapping used for the
        // approval page.
        assertNotNull(runJobsUntil(() -> query("select count(*) from t_wf_task where fid = ?", taskId) == 0 ? taskId : null));
    }

    @Test
    void aTaskThatIsGoneHidesTheDecisionsAndClosesOnTheAnswer() {
        // A negative nanoTime id matches no task. The page asks one confirmation and hides the
        // decision toolbar.
        FormView view = open(-System.nanoTime());
        assertEquals(1, view.getConfirmations().size());
        assertFalse(view.getControl("toolbarap1").isVisible());
        // Answering OK to the callBack_withdraw confirmation closes the page.
        view.answerConfirm("callBack_withdraw", MessageBoxResult.OK, null);
        assertTrue(view.isClosed());
    }
}
