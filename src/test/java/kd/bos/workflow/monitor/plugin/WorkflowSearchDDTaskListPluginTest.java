/*
 * Drives the wf_searchddtask form, which search opens fresh, fills with a user and queries with
 * btnquery. The first test expects an error naming the user when none is chosen, and one naming
 * DingTalk when the user has no DingTalk account. The second test runs a three-task flow inside
 * withDingTalk, with the user's to-dos read from t_wf_msg_dingtodo. Another candidate completes
 * the user's first to-do. The query must then list the open second to-do with its title, followed
 * by the first task's local row with a null title.
 */
package kd.bos.workflow.monitor.plugin;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;

/** The DingTalk to-do search: it needs a user with a DingTalk account, then lists her DingTalk to-dos with her local to-do rows. */
class WorkflowSearchDDTaskListPluginTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Loads the user as a bos_user object before setting it, or sets null when no user is given,
     * then presses the query button.
     */
    private static FormView search(Long user) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("wf_searchddtask");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        view.getModel().setValue("user", user == null ? null : BusinessDataServiceHelper.loadSingle(user, "bos_user"));
        view.getControl("btnquery").click();
        return view;
    }

    /**
     * Runs a search, requires its first message to be an error, and returns that message's text.
     */
    private static String error(Long user) {
        FormView view = search(user);
        assertEquals("error", view.getMessages().get(0).getKind());
        return view.getMessages().get(0).getText();
    }

    @Test
    void aQueryNeedsAUserWithADingTalkAccount() {
        String noUser = error(null);
        String noAccount = error(newUser());
        // The checks look for the Chinese words for user and DingTalk in the two error texts.
        assertTrue(noUser.contains("用户"), noUser);
        assertTrue(noAccount.contains("钉钉"), noAccount);
    }

    /** Another candidate did her first task: DingTalk lists her second to-do, matched with its local row; the first one's row follows. */
    @Test
    void aQueryListsTheOpenDingTalkToDosThenTheOtherLocalRows() throws Exception {
        long user = newUser(), other = newUser();
        withDingTalk(updates -> {
            // the first user task is the submitter's, passed at the start
            String key = deploy("dd" + System.nanoTime(), "审批流", "bos_user", "", shape("Start", "StartSignalEvent", "", "f0"),
                shape("f0", "SequenceFlow", "", "UT0"), shape("UT0", "UserTask", "\"name\":\"提交\"," + participant(user), "fs"),
                shape("fs", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask",
                    "\"name\":\"办理\",\"participant\":{\"participant\":[" + person(user) + "," + person(other) + "]}", "f1"),
                shape("f1", "SequenceFlow", "", "UT2"), shape("UT2", "UserTask", "\"name\":\"复核\"," + participant(user), "f2"),
                shape("f2", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));
            // A new user's id serves as the bill number, which gives a business key unique to the
            // run.
            String bill = String.valueOf(newUser());
            signal(key, "bos_user", bill, "1");
            String todo = "select fdtodoid from t_wf_msg_dingtodo where fuserid = ? and ftaskid = ?";
            // The submitter's task is passed at the start, so the user's first to-do is the UT1
            // task she shares with other.
            Long first = runJobsUntil(() -> query("select ftaskid from t_wf_msg_dingtodo where fuserid = ?", user));
            // Completing UT1 as other moves the flow on to UT2, which yields a second to-do for
            // the user under a different task id.
            ProcessEngines.getDefaultProcessEngine().getTaskService().complete(first, other, new HashMap<>());
            Long second = runJobsUntil(() -> query("select ftaskid from t_wf_msg_dingtodo where fuserid = ? and ftaskid <> ?", user, first));
            // Waits until no job for this bill is left without an end time, so the to-do rows are
            // settled before the search.
            assertTrue(runJobsUntil(() -> query("select count(*) from t_wf_jobrecord where fbusinesskey = ? and fendtime is null", bill) == 0L));

            FormView view = search(user);
            assertTrue(view.getMessages().isEmpty(), view.getMessages().toString());
            List<String> rows = view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("todoid") + " " + r.getString("taskid") + " " + r.getString("title")).toList();
            Long secondToDo = query(todo, user, second);
            // Expected rows: the second task's to-do, whose title is t followed by its to-do id
            // (to-do 77 gives t77), then the first task's row, where the null title is
            // concatenated as the text null.
            assertEquals(List.of(secondToDo + " " + second + " t" + secondToDo, query(todo, user, first) + " " + first + " null"), rows);
        }, user, other);
    }
}
