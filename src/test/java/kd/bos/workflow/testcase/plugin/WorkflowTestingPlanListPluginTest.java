/*
 * Tests the testing plan list's toolbar. Delete with nothing selected gives a tip. With a row
 * selected it asks once, and answering no leaves the selection and messages as they were. New
 * opens wf_testingplan_edit, and closing that form refreshes the list once. Viewing the result of
 * an autotest plan opens wf_testingplanrecord.
 */
package kd.bos.workflow.testcase.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The testing plan list: delete asks first, a new plan opens its form. */
class WorkflowTestingPlanListPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Saves a plan with only a state and autotest false, and returns its key as a Long.
     */
    private static Long plan(String state) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("wf_testingplan");
        plan.set("state", state);
        plan.set("autotest", false);
        SaveServiceHelper.save(new DynamicObject[] {plan});
        return (Long) plan.getPkValue();
    }

    private static ListView open() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_testingplan");
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void deleteAsksFirstAndGoesOnOnlyOnYes() {
        ListView view = open();
        // The operation key here is delete, not the item key btndelete.
        view.getControl("toolbarap").itemClick("btndelete", "delete");
        assertEquals("tip", view.getMessages().get(0).getKind());

        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(plan("notrunning")));
        view.setSelectedRows(rows);
        view.getControl("toolbarap").itemClick("btndelete", "delete");
        // Exactly one confirmation is raised. Answering No keeps the one selected row and adds no
        // message, so the count stays at the single earlier tip.
        assertEquals(1, view.getConfirmations().size());
        view.answerConfirm("delete_confirm", MessageBoxResult.No, null);
        assertEquals(1, view.getSelectedRows().size());
        assertEquals(1, view.getMessages().size());
    }

    @Test
    void newPlanOpensTheEditFormAndItsClosingRefreshesTheList() {
        ListView view = open();
        view.getControl("toolbarap").itemClick("btnaddnew", "addnew");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("wf_testingplan_edit", shown.getFormId());
        // The edit form's view is found in the session by its page id and closed; the list must
        // refresh exactly once in response.
        SessionManager.getCurrent().getView(shown.getPageId()).close();
        assertEquals(1, view.getRefreshCount());
    }

    @Test
    void viewingAnAutoTestPlanOutsideATabOpensItsRecordForm() {
        // The plan is saved with autotest true, which is what sends the result item to the record
        // form.
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("wf_testingplan");
        plan.set("state", "notrunning");
        plan.set("autotest", true);
        SaveServiceHelper.save(new DynamicObject[] {plan});

        ListView view = open();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(plan.getPkValue()));
        view.setSelectedRows(rows);
        // The first shown form is checked, since no other form was shown from this list.
        view.getControl("toolbarap").itemClick("viewtestingplanresult", "viewtestingplanresult");
        assertEquals("wf_testingplanrecord", view.getShownForms().get(0).getFormId());
    }
}
