/*
 * Tests the coordinate dialog in transfer mode. A task is saved and the dialog is opened with
 * is_taskcoordinate set, and the public option must then be hidden. Two freshly saved users are
 * set as coordinaters. OK must then give a tip containing 只能选择一个人 and leave the dialog open, while
 * cancel closes it.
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
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The coordinate/transfer dialog: transfer mode hides the public option and allows one target user only. */
class TaskCoordinatePluginTest {
    /**
     * A random suffix joined to each user's letter, so the numbers a and b are new on every run
     * and never clash with users saved before.
     */
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Saves an enabled user whose number and name are the given letter plus KEY and returns it, so
     * each call adds a new user row.
     */
    private static DynamicObject user(String n) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", n + KEY);
        user.set("name", new OrmLocaleValue(n + KEY));
        user.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[] {user});
        return user;
    }

    @Test
    void transferModeHidesPublicAndRefusesTwoTargets() {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("wf_task");
        task.set("name", new OrmLocaleValue("Approve"));
        SaveServiceHelper.save(new DynamicObject[] {task});

        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_taskcoordinate");
        p.setCustomParam("taskid", task.getPkValue());
        // Transfer mode is requested with the string "true", not a boolean. The hidden ispublic
        // control checked next depends on this parameter.
        p.setCustomParam("is_taskcoordinate", "true");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        assertFalse(view.getControl("ispublic").isVisible());

        DynamicObjectCollection people = new DynamicObjectCollection();
        // Two different users, a and b, so the refusal can only come from the number of targets,
        // not from a duplicate.
        for (String n : new String[] {"a", "b"}) {
            DynamicObject row = new DynamicObject(null);
            row.set("fbasedataid", user(n));
            people.add(row);
        }
        view.getModel().setValue("coordinater", people);
        view.getControl("btnok").click();
        // The messages are the failure text, so an unexpected first message shows what the dialog
        // actually said.
        assertEquals("tip", view.getMessages().get(0).getKind(), String.valueOf(view.getMessages()));
        assertTrue(view.getMessages().get(0).getText().contains("只能选择一个人"), String.valueOf(view.getMessages()));
        assertFalse(view.isClosed());

        // Cancel needs no valid selection; it must close the view even right after the refused OK.
        view.getControl("btncancel").click();
        assertTrue(view.isClosed());
    }
}
