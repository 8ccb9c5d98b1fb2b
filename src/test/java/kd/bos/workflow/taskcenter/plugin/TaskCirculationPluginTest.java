/*
 * Tests the task circulation dialog on a booted host. A user and a history task are saved, and the
 * dialog is opened twice for that task through open. The first time, OK is clicked with no people
 * chosen; the dialog must show a tip and stay open. The second time, OK is clicked with one user
 * listed twice; the dialog must close, return 1, and leave exactly one circulation row in the task
 * handle log for that task and user.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The circulate dialog: asks for people first; OK circulates the task to the chosen users and returns their count. */
class TaskCirculationPluginTest {
    /**
     * An eight-character random suffix makes the user number, user name, bill number and message
     * unique to this run, so rows saved by earlier runs in the same database do not match the log
     * query.
     */
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    /**
     * JUnit runs this static method once for the class, before any test, so the host is up before
     * forms open or data is saved.
     */
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Opens wf_taskcirculation with the task's key as the taskid custom parameter. Plugins are
     * bound first and the view is opened after. A false result from open fails the test at once
     * instead of later on a missing control.
     */
    private static FormView open(Object taskId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_taskcirculation");
        p.setCustomParam("taskid", taskId);
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void okCirculatesToTheChosenUsersAndAsksForPeopleFirst() {
        // The user is saved enabled and the task is saved with a bill number, so both have keys
        // before the dialog needs them.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "u" + KEY);
        user.set("name", new OrmLocaleValue("Reader" + KEY));
        user.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {user});
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("wf_hitaskinst");
        task.set("name", new OrmLocaleValue("Approve"));
        task.set("billNo", "C" + KEY);
        SaveServiceHelper.save(new DynamicObject[] {task});

        // The empty collection checks the "people first" rule. The first message must be a tip,
        // and the view must not close.
        FormView empty = open(task.getPkValue());
        empty.getModel().setValue("circulationperson", new DynamicObjectCollection());
        empty.getModel().setValue("taskcirculation_msg", new LocaleString("Please read"));
        empty.getControl("btnok").click();
        assertEquals("tip", empty.getMessages().get(0).getKind());
        assertFalse(empty.isClosed());

        FormView view = open(task.getPkValue());
        DynamicObjectCollection people = new DynamicObjectCollection();
        // The same row is added twice, so the user appears as a duplicate. The return data is
        // still expected to be 1, which means the count is of distinct users, not of rows.
        DynamicObject row = new DynamicObject(null);
        row.set("fbasedataid", user);
        people.add(row);
        people.add(row);
        view.getModel().setValue("circulationperson", people);
        view.getModel().setValue("taskcirculation_msg", new LocaleString("Please read " + KEY));
        view.getControl("btnok").click();

        // The collected messages are the failure text, so a refused OK shows its reason in the
        // test report.
        assertEquals(1, view.getReturnData(), String.valueOf(view.getMessages()));
        assertTrue(view.isClosed());
        // Counts handle log rows of type circulation for this task and user. The lambda yields
        // null when the result set has no row, and null fails the comparison with 1L. A second row
        // for the duplicated user would give 2 and also fail.
        Long logs = DB.query(DBRoute.workflow, "select count(*) from t_wf_taskhandlelog where ftaskid = ? and fassigneeid = ? and ftype = ?",
                new Object[] {task.getPkValue(), user.getPkValue(), "circulation"}, rs -> rs.next() ? rs.getLong(1) : null);
        assertEquals(1L, logs);
    }
}
