/*
 * Starts a one-step audit process on bos_user, then ends its running instance through the feiqi
 * item on the wf_execution list. After the confirmation is answered Yes, the last form shown must
 * be wf_adminabandon_option. Its opinion is filled in and confirmed. The list's last message must
 * then be a success. Jobs are run until the history instance has an end time, and the execution
 * row must be gone. deploy, shape, participant, signal, runJobsUntil and query come from the
 * TestFlows static import.
 */
package kd.bos.workflow.monitor.plugin;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** Terminating from the instance list: after the question, the opinion entered on its page comes back and the instance ends. */
class WorkflowAdminAbandonOptionPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Deploys a process with a key unique to the run: a start signal, one AuditTask whose single
     * decision option has the approve type and whose participant comes from participant(1L), and
     * an end event.
     */
    private static Long runningInstance() throws InterruptedException {
        String key = deploy("ab" + System.nanoTime(), "终止", "bos_user", "", shape("S", "StartSignalEvent", "", "f1"), shape("f1", "SequenceFlow", "", "UT"),
                shape("UT", "AuditTask", "\"name\":\"审批\",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\"}],"
                        + participant(1L), "f2"), shape("f2", "SequenceFlow", "", "E"), shape("E", "EndNoneEvent", ""));
        signal(key, "bos_user", "1", "1");
        // The join with t_wf_task makes the query return an id only once the instance has a task
        // row.
        return runJobsUntil(() -> query("select e.fid from t_wf_execution e join t_wf_task t on t.fprocinstid = e.fid join t_wf_procdef d on d.fid = e.fprocdefid"
                + " where d.fkey = ?", key));
    }

    @Test
    void theOpinionEnteredComesBackAndTheInstanceIsTerminated() throws InterruptedException {
        Long procInstId = runningInstance();
        assertNotNull(procInstId);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_execution");
        ListView list = new ListView(p);
        list.bindPlugins();
        list.open();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(procInstId));
        list.setSelectedRows(rows);
        list.getControl("toolbarap").itemClick("feiqi", "feiqi");
        // The list's shown forms hold every form it opened, so the last entry is the one that
        // follows the Yes answer.
        list.answerConfirm("feiqi", MessageBoxResult.Yes, null);
        FormShowParameter shown = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("wf_adminabandon_option", shown.getFormId());
        // The opinion page is fetched from the current session by its page id so it can be driven
        // as a view.
        FormView opinion = (FormView) SessionManager.getCurrent().getView(shown.getPageId());
        opinion.getModel().setValue("opinion", "wrong bill");
        opinion.getControl("btnok").click();
        // The whole message list is the failure text, so a failed check shows everything the list
        // reported.
        assertEquals("success", list.getMessages().get(list.getMessages().size() - 1).getKind(), list.getMessages().toString());
        runJobsUntil(() -> query("select fid from t_wf_hiprocinst where fid = ? and fendtime is not null", procInstId));
        // Once the history row has an end time, the instance must no longer have a row in
        // t_wf_execution.
        assertNull(query("select fid from t_wf_execution where fid = ?", procInstId));
    }
}
