/*
 * Drives the workflow designer form as a client would: it opens the form on a saved model, selects
 * the notify node to get its message page, fills message rows through the content and receiver
 * dialogs, and saves. The saved model is then deployed and started by a signal for a new bill. The
 * engine's jobs are run until messages appear, and those messages are looked up in the message
 * tables by receiver and content. Each page or dialog is found as the last form its parent has
 * shown, so it must be fetched straight after the call that shows it.
 */
package kd.bos.workflow.engine.impl.bpmn;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.host.Launcher;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * A notify node's message rows set on its configure page, and an approval node's incoming-message
 * row, send their messages to the rows' receivers; a node's message names no entity, and its
 * business id is that of the task (none on a notify node), as the first commit sets them.
 */
class NotifyRowsTest {
    /**
     * Static initialisers run when the class is initialised, so this lookup happens before boot();
     * the tests only use it after boot() has run.
     */
    private static final WorkflowService WS = ServiceFactory.getService(WorkflowService.class);

    @BeforeAll
    static void boot() {
        // Runs once for the whole class, before any test opens a form or deploys a model.
        Launcher.boot();
    }

    /** The designer opened on the model, its diagram loaded as the client asks for it. */
    private static FormView designer(ModelEntity model) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("ide_workflowdesigner");
        // The designer finds the model through these custom parameters; the same id is sent again
        // in the load call below.
        p.setCustomParam("id", String.valueOf(model.getId()));
        p.setCustomParam("model_type", "WorkflowModel");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        // Opening the form alone does not load the diagram; this load call, shaped as the client
        // sends it, does that before any node can be selected.
        call(view, "load", "modelId", String.valueOf(model.getId()));
        return view;
    }

    /**
     * The varargs alternate key and value, so call(view, "load", "modelId", "42") sends
     * {modelId=42}. An odd count throws on pairs[i + 1], and a non-String key throws on the cast.
     */
    private static void call(FormView designer, String call, Object... pairs) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            args.put((String) pairs[i], pairs[i + 1]);
        }
        designer.getControl("workflowdesigner").clientCall(call, args);
    }

    /** The form the page showed last. */
    private static FormView shown(FormView page) {
        // Takes the last entry of the page's shown-form list and resolves its page id in the
        // current session; if nothing has been shown yet, the index is -1 and get throws.
        return (FormView) SessionManager.getCurrent().getView(page.getShownForms().get(page.getShownForms().size() - 1).getPageId());
    }

    /** The client selects the notify node: its message page. */
    private static FormView notifyPage(FormView designer) {
        // "NT" is the shape id every test gives its notify node; the change call makes the
        // designer show that node's page.
        call(designer, "change", "type", "NotifyTask", "itemId", "NT");
        return shown(designer);
    }

    /** The field's button opens its dialog, which returns the data and closes. */
    private static void pick(FormView page, String field, Map<String, Object> returned) {
        ((TextEdit) page.getControl(field)).buttonClick();
        // Fetched immediately after the button click, so the last shown form is this field's
        // dialog.
        FormView dialog = shown(page);
        // The data is returned before closing; the page receives it as the dialog's result for the
        // field whose button opened it.
        dialog.returnDataToParent(returned);
        dialog.close();
    }

    /** The business id of the message of the content sent to the user, if it names no entity. */
    private static Long bizIdOfMessage(long user, String content) {
        // Joins the message to its receivers and its localised text, keeping only messages whose
        // entity number is blank after trimming. The tests read a null result as "no such message"
        // and 0 as a message with no business id.
        return query("select m.fbizdataid from t_wf_message m join t_wf_msgreceiver r on r.fmessageid = m.fid join t_wf_message_l l on l.fid = m.fid"
                + " where r.freceiverid = ? and trim(m.fentitynumber) = '' and l.fcontent = ?", user, content);
    }

    /** A new row of the notify page: its content and, if given, its receiver picked in their dialogs. */
    private static void addRow(FormView page, int row, Long receiver) {
        // The new row is appended, and rowClick(row) makes it current so the picks below write
        // into it; callers add rows in order, so row is always the new row's index.
        page.getModel().createNewEntryRow("inmsg");
        ((EntryGrid) page.getControl("inmsg")).rowClick(row);
        // Row n gets content "row n", which is the text bizIdOfMessage later looks up.
        pick(page, "inmsg_content", Map.of("content", "row " + row, "title", "title " + row));
        // A null receiver leaves the row without one, as the third test needs.
        if (receiver != null) {
            // The receiver picker returns its choice as a JSON array text holding the person
            // entry.
            pick(page, "sv_inmsg_receiver", Map.of("receivers", "[" + person(receiver) + "]"));
        }
    }

    @Test
    void notifyAndIncomingRowsSendToTheirReceiversNamingNoBill() throws Exception {
        long first = newUser(), second = newUser(), approver = newUser();
        // nanoTime makes the process key unique, so each run deploys its own model.
        String key = "nr" + System.nanoTime();
        // the approval node's incoming-message row as the page keeps it: flag set, its receiver with the picker's id
        String incoming = "\"inMsg\":[{\"id\":\"inMsg_ut\",\"notify\":true,\"sendevt\":\"start\",\"messagetype\":\"notify\",\"content\":\"arrived\","
                + "\"receiver\":[{\"id\":\"" + System.nanoTime() + "\",\"type\":\"person\",\"value\":\"" + approver + "\"}]}]";
        // Start → notify node NT → audit node UT (approver as participant, the incoming row, a
        // default Consent decision) → End, for the test bill form.
        ModelEntity model = save(model(key, "通知", "tst_auditbill"), graph(key, "通知", "tst_auditbill", ",\"orgUnitId\":\"0\"",
                shape("S", "StartSignalEvent", "", "f1"), shape("f1", "SequenceFlow", "", "NT"),
                shape("NT", "NotifyTask", "\"name\":\"通知\"", "f2"), shape("f2", "SequenceFlow", "", "UT"),
                shape("UT", "AuditTask", "\"name\":\"审批\"," + participant(approver) + "," + incoming
                        + ",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\",\"defaultDecision\":true}]", "f3"),
                shape("f3", "SequenceFlow", "", "E"), shape("E", "EndNoneEvent", "")));
        FormView designer = designer(model);
        FormView page = notifyPage(designer);
        // Row 0 goes to the first user and row 1 to the second.
        long[] receivers = {first, second};
        for (int row = 0; row < 2; row++) {
            addRow(page, row, receivers[row]);
        }
        designer.getControl("save").click();
        // The last designer message must be a success; the whole message list is the failure text.
        assertEquals("success", designer.getMessages().get(designer.getMessages().size() - 1).getKind(), designer.getMessages().toString());
        // Re-read from the repository, so the reopened designer and the deployment both use what
        // the save stored.
        ModelEntity saved = WS.getRepositoryService().getModel(model.getId());

        // reopened, the rows show their receivers again and keep the flag
        FormView reopened = notifyPage(designer(saved));
        for (int row = 0; row < 2; row++) {
            // The page shows a receiver as the person label followed by the user id.
            assertEquals("人员：" + receivers[row], reopened.getModel().getValue("sv_inmsg_receiver", row));
            // addRow never sets inmsg_notify, so this true value was set by the page or the save
            // and kept on reload.
            assertEquals(Boolean.TRUE, reopened.getModel().getValue("inmsg_notify", row));
        }

        String bill = newBill();
        deploy(saved);
        // The starter passed here is user "1".
        signal(key, "tst_auditbill", bill, "1");
        // UT follows NT, so once jobs have produced UT's incoming message, the notify node has
        // already sent its rows; the two checks below can therefore query without running jobs
        // again.
        assertEquals(0L, runJobsUntil(() -> bizIdOfMessage(approver, "arrived")), "the approval node's incoming row");
        assertEquals(0L, bizIdOfMessage(first, "row 0"), "no task at the notify node");
        assertEquals(0L, bizIdOfMessage(second, "row 1"));
        // Row 1's content must not reach the first user, only its own receiver.
        assertNull(bizIdOfMessage(first, "row 1"), "a row's message goes to its own receivers only");

        // The root execution of the bill's instance is the one with parent 0.
        Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", bill);
        Long taskId = query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT'", procInstId);
        // Map.of is immutable, so the variables are copied into a HashMap before being handed to
        // complete.
        WS.getTaskService().complete(taskId, approver, new HashMap<>(Map.of("auditNumber", "Consent", "auditType", "approve")));
        // The instance counts as ended once its history row has an end time.
        assertNotNull(runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId)));
    }

    @Test
    void anOldFormatRowShowsItsEventAndTypeAndOnceSavedTellsTheInitiator() throws Exception {
        long starter = newUser();
        // the initiator holds a post in the host's organisation, where "himself" is looked for
        DB.update(DBRoute.basedata, "insert into t_sec_userposition (fentryid, fid, fseq, fdptid, fisincharge, fispartjob, fsuperiorid)"
                + " values (?, ?, 1, 100000, '0', '0', 0)", new Object[] {starter, starter});
        String key = "nr" + System.nanoTime();
        // Old-format notify settings: a notify type, a single content and a receiver list naming
        // the initiator, with no inMsg rows.
        String old = "\"name\":\"通知\",\"notifyType\":\"message\",\"content\":\"old row\","
                + "\"notifyReceivers\":[{\"type\":\"PROCESSPERSON\",\"value\":\"initiator\"}]";
        ModelEntity model = save(model(key, "通知", "tst_auditbill"), graph(key, "通知", "tst_auditbill", ",\"orgUnitId\":\"0\"",
                shape("S", "StartSignalEvent", "", "f1"), shape("f1", "SequenceFlow", "", "NT"),
                shape("NT", "NotifyTask", old, "f2"), shape("f2", "SequenceFlow", "", "E"), shape("E", "EndNoneEvent", "")));
        FormView designer = designer(model);
        FormView page = notifyPage(designer);
        // The page shows the old settings as row 0, with send event "start" and message type
        // "notify".
        assertEquals("start", page.getModel().getValue("inmsg_sendevt", 0));
        assertEquals("notify", page.getModel().getValue("inmsg_messagetype", 0));
        // Saving stores the row in the new form; the save's message is not checked here.
        designer.getControl("save").click();

        deploy(WS.getRepositoryService().getModel(model.getId()));
        // The new user starts the flow, so that user is the initiator the row names.
        signal(key, "tst_auditbill", newBill(), String.valueOf(starter));
        assertNotNull(runJobsUntil(() -> bizIdOfMessage(starter, "old row")));
    }

    @Test
    void aRowWithoutReceiverLeavesTheOtherRowsSending() throws Exception {
        long first = newUser(), second = newUser();
        String key = "nr" + System.nanoTime();
        ModelEntity model = save(model(key, "通知", "tst_auditbill"), graph(key, "通知", "tst_auditbill", ",\"orgUnitId\":\"0\"",
                shape("S", "StartSignalEvent", "", "f1"), shape("f1", "SequenceFlow", "", "NT"),
                shape("NT", "NotifyTask", "\"name\":\"通知\"", "f2"), shape("f2", "SequenceFlow", "", "E"), shape("E", "EndNoneEvent", "")));
        FormView designer = designer(model);
        FormView page = notifyPage(designer);
        addRow(page, 0, first);
        addRow(page, 1, second);
        // Row 2 has content but no receiver.
        addRow(page, 2, null);
        designer.getControl("save").click();
        ModelEntity saved = WS.getRepositoryService().getModel(model.getId());

        deploy(saved);
        signal(key, "tst_auditbill", newBill(), "1");
        // Each check waits on jobs, so the rows with receivers must still send even though the
        // saved model holds a row without one.
        assertNotNull(runJobsUntil(() -> bizIdOfMessage(first, "row 0")));
        assertNotNull(runJobsUntil(() -> bizIdOfMessage(second, "row 1")));
    }
}
