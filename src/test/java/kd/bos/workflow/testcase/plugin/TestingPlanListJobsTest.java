/*
 * Tests the row jobs of the testing plan list against plans saved straight into wf_testingplan.
 * plan saves a plan with a state, case id and error text. open shows the list with that plan
 * selected, and click presses a toolbar item by its key. The tests check which buttons a row click
 * enables, that abort and mark change the stored plan, that a plan given a deployed case runs to
 * success and can be marked passed, and that delete confirmed with yes removes the plan.
 */
package kd.bos.workflow.testcase.plugin;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The testing plan list's row jobs: row click, abort, mark passed, run and delete, on stored plans. */
class TestingPlanListJobsTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Saves a plan numbered from nanoTime with business key "1". A case id of 0 gives a plan with
     * no case, which the last run in the third test expects to fail.
     */
    private static DynamicObject plan(String state, Long caseId, String error) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("wf_testingplan");
        plan.set("number", "tp" + System.nanoTime());
        plan.set("state", state);
        plan.set("caseid", caseId);
        plan.set("businesskey", "1");
        plan.set("errorinfo", error);
        SaveServiceHelper.save(new DynamicObject[] {plan});
        return plan;
    }

    /**
     * Loads the stored plan again, so assertions see what the jobs saved rather than the object in
     * memory. The delete test expects null here once the plan is gone.
     */
    private static DynamicObject reload(DynamicObject plan) {
        return BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "wf_testingplan");
    }

    /**
     * Opens the unfiltered list and sets the selection to the given plan, so toolbar jobs act on
     * that plan.
     */
    private static ListView open(DynamicObject plan) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_testingplan");
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(plan.getPkValue()));
        view.setSelectedRows(rows);
        return view;
    }

    /**
     * The item key is passed both as the item and as the operation key.
     */
    private static void click(ListView view, String item) {
        view.getControl("toolbarap").itemClick(item, item);
    }

    /** A test case whose process (start - end, for bos_user) is deployed. */
    private static Long caseWithProcess() {
        String key = deploy("tc" + System.nanoTime(), "用例", "bos_user", "", shape("S", "StartSignalEvent", "", "f"), shape("f", "SequenceFlow", "", "E"),
                shape("E", "EndNoneEvent", ""));
        DynamicObject testCase = BusinessDataServiceHelper.newDynamicObject("wf_cases");
        testCase.set("number", key);
        testCase.set("procDefId", query("select fid from t_wf_procdef where fkey = ?", key));
        SaveServiceHelper.save(new DynamicObject[] {testCase});
        return (Long) testCase.getPkValue();
    }

    @Test
    void clickingARunningPlanWithAnErrorEnablesAbortAndShowError() {
        // A running plan with error text enables both abort and show error. Clicking a plan that
        // is not running and has empty error text must disable both again.
        ListView view = open(plan("running", 0L, "boom"));
        view.clickRow(view.getSelectedRows().get(0));
        assertTrue(view.getControl("btnabort").isEnable());
        assertTrue(view.getControl("btnshowerror").isEnable());
        view.clickRow(new ListSelectedRow(plan("notrunning", 0L, "").getPkValue()));
        assertFalse(view.getControl("btnabort").isEnable());
        assertFalse(view.getControl("btnshowerror").isEnable());
    }

    @Test
    void abortTerminatesAndMarkPassedMarksOnlyASuccessfulRun() {
        DynamicObject running = plan("running", 0L, "");
        click(open(running), "btnabort");
        // Abort must set the state to terminated and stamp an end time.
        assertEquals("terminated", reload(running).getString("state"));
        assertNotNull(reload(running).getDate("endtime"));

        DynamicObject succeeded = plan("successed", 0L, "");
        // Mark on a successed plan sets passed.
        click(open(succeeded), "btnmark");
        assertTrue(reload(succeeded).getBoolean("passed"));
        // The running plan was terminated above, so marking it must leave passed false.
        click(open(running), "btnmark");
        assertFalse(reload(running).getBoolean("passed"));
    }

    /** The editor the list's New or Edit showed, filled and saved. */
    private static void edit(ListView list, String item, Object... values) {
        click(list, item);
        FormView editor = (FormView) SessionManager.getCurrent().getView(list.getShownForms().get(list.getShownForms().size() - 1).getPageId());
        for (int i = 0; i < values.length; i += 2) {
            editor.getModel().setValue((String) values[i], values[i + 1]);
        }
        editor.invokeOperation("save");
        editor.close();
    }

    @Test
    void aPlanGivenItsCaseInTheEditorRunsAndIsMarkedPassed() throws InterruptedException {
        String number = "tp" + System.nanoTime();
        // A new plan is created through the editor with a fresh number, starting from a list
        // opened on a throwaway plan. It is then loaded back by that number to get its id.
        edit(open(plan("notrunning", 0L, "")), "btnaddnew", "number", number, "businesskey", "1");
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("wf_testingplan", "id", new QFilter[] {new QFilter("number", "=", number)});
        ListView view = open(plan);
        // Edit gives the plan its deployed case. The next check shows that the business key set at
        // creation survives the edit.
        edit(view, "btnedit", "caseid", caseWithProcess());
        assertEquals("1", reload(plan).getString("businesskey"));
        click(view, "runtestingplan");
        // Running must report success, stamp a start time, and leave a history process instance
        // linked through ftestingplanid.
        assertEquals("success", view.getMessages().get(0).getKind(), view.getMessages().toString());
        assertNotNull(reload(plan).getDate("starttime"));
        assertNotNull(query("select fid from t_wf_hiprocinst where ftestingplanid = ?", plan.getPkValue()));
        // the process (start - end) has ended: the run succeeded, its result opens, and it can be marked passed
        runJobsUntil(() -> !"running".equals(reload(plan).getString("state")));
        assertEquals("successed", reload(plan).getString("state"));
        // The result item must open wf_testingplanresult as the last shown form.
        click(view, "viewtestingplanresult");
        assertEquals("wf_testingplanresult", view.getShownForms().get(view.getShownForms().size() - 1).getFormId());
        click(view, "btnmark");
        assertTrue(reload(plan).getBoolean("passed"));

        // A plan whose case id is 0 cannot run, so the first message is an error.
        ListView noCase = open(plan("notrunning", 0L, ""));
        click(noCase, "runtestingplan");
        assertEquals("error", noCase.getMessages().get(0).getKind());
    }

    @Test
    void deleteOnYesDeletesThePlan() {
        // A failed plan is deleted. After yes on delete_confirm, the selection is emptied, a
        // success message shows, the list refreshes once and the stored plan is gone.
        DynamicObject plan = plan("failed", 0L, "");
        ListView view = open(plan);
        click(view, "btndelete");
        view.answerConfirm("delete_confirm", MessageBoxResult.Yes, null);
        assertTrue(view.getSelectedRows().isEmpty());
        assertEquals("success", view.getMessages().get(0).getKind(), view.getMessages().toString());
        assertEquals(1, view.getRefreshCount());
        assertNull(reload(plan));
    }
}
