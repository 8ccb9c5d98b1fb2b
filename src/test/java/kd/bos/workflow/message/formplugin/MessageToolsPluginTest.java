/*
 * Drives the msg_tools form through two tests. Each view is built fresh by open, which binds
 * plugins before opening. The first test stores a JSON quantity summary for a chosen user with
 * pushqs, reads it back with queryqs in a second view, and deletes it with deleteqs. The second
 * test checks that updatebilltype sets each wf_task row's billtype to its entity number.
 */
package kd.bos.workflow.message.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The message tools screen: a user's kept unread-count summary is pushed, read back and removed. */
class MessageToolsPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("msg_tools");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void quantitySummaryOfAChosenUserIsPushedReadAndDeleted() {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", new OrmLocaleValue("Tools user"));
        SaveServiceHelper.save(new DynamicObject[] {user});

        FormView view = open();
        view.getModel().setValue("chooseuser", user);
        view.getModel().setValue("qsvalue", "{\"wf\":3}");
        view.getControl("pushqs").click();

        // A second view is used so the read-back cannot come from the first view's own field; the
        // summary has to be stored outside that view.
        FormView reader = open();
        reader.getModel().setValue("chooseuser", user);
        reader.getControl("queryqs").click();
        assertEquals("{\"wf\":3}", reader.getModel().getValue("qsvalue"));

        reader.getControl("deleteqs").click();
        reader.getControl("queryqs").click();
        // After deleteqs, queryqs leaves an empty string in the field rather than null.
        assertEquals("", reader.getModel().getValue("qsvalue"));
    }

    @Test
    void updatingBillTypesCorrectsTheRowsOfEveryEntity() {
        // rows other tests left (entities with no metadata among them) are made consistent first,
        // so the tool has only this test's rows to correct
        for (String table : new String[] {"t_wf_task", "t_wf_hitaskinst", "t_wf_execution", "t_wf_hiprocinst"}) {
            DB.execute(DBRoute.workflow, "update " + table + " set fbilltype = fentitynumber");
        }
        DynamicObject[] tasks = new DynamicObject[2];
        String[] numbers = {"bos_user", "msg_tools"};
        for (int i = 0; i < 2; i++) {
            tasks[i] = BusinessDataServiceHelper.newDynamicObject("wf_task");
            tasks[i].set("entityNumber", numbers[i]);
            // The billtype starts as old0 or old1, which differs from the entity number, so a row
            // the tool left untouched would fail the check below.
            tasks[i].set("billtype", "old" + i);
        }
        SaveServiceHelper.save(tasks);

        open().getControl("updatebilltype").click();
        for (int i = 0; i < 2; i++) {
            // Each task is reloaded by its key, so the check sees the stored value and not the
            // in-memory object.
            assertEquals(numbers[i], BusinessDataServiceHelper.loadSingle(tasks[i].getPkValue(), "wf_task").getString("billtype"));
        }
    }
}
