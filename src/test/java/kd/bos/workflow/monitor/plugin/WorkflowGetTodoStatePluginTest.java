/*
 * Saves a wf_hiparticipant row for a random task id, then opens wf_gettodostate and sets its task
 * field twice. Choosing that task must fill userid with the saved user. Choosing the next id,
 * which has no participant, must leave userid empty and show a tip.
 */
package kd.bos.workflow.monitor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The to-do state check: choosing a task fills in its participant, or tells that it has none. */
class WorkflowGetTodoStatePluginTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Builds an unsaved wf_hitaskinst with only its id set, used as the value of the task field.
     */
    private static DynamicObject task(long id) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("wf_hitaskinst");
        t.set("id", id);
        return t;
    }

    @Test
    void choosingATaskFillsItsParticipant() {
        // The id lies between 1,000,000,000 and Long.MAX_VALUE / 2, so taskId + 1 below cannot
        // overflow.
        long taskId = ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE / 2);
        // The user id is derived from the task id and falls between 1 and 1,000,000; for example,
        // task 1,234,567,890 gives user 567,891.
        long userId = taskId % 1_000_000L + 1;
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("wf_hiparticipant");
        p.set("taskId", taskId);
        p.set("userId", userId);
        SaveServiceHelper.save(new DynamicObject[] {p});

        BaseShowParameter sp = new BaseShowParameter();
        sp.setFormId("wf_gettodostate");
        FormView view = new FormView(sp);
        view.bindPlugins();
        assertTrue(view.open());

        view.getModel().setValue("task", task(taskId));
        // The field may hold any Number type, so it is compared through longValue.
        assertEquals(userId, ((Number) view.getModel().getValue("userid")).longValue());

        view.getModel().setValue("task", task(taskId + 1));
        assertNull(view.getModel().getValue("userid"));
        assertEquals("tip", view.getMessages().get(0).getKind());
    }
}
