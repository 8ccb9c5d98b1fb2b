/*
 * Saves two history tasks with identical task fields under one random bill number, each with a
 * participant row for user 1. One participant has delegate id 99 and the other 0. The
 * wf_delegatetask list, filtered to that bill number, must load only the task named Delegated.
 */
package kd.bos.workflow.management.plugin.delegatesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The delegated task list shows finished tasks that were handled under a delegation only. */
class WorkflowDelegateTaskListPluginTest {
    /**
     * A random bill number keeps this run's rows apart from any other history tasks the list could
     * show.
     */
    private static final String BILLNO = "DT" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static void task(String name, long delegateId) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("wf_hitaskinst");
        task.set("name", new OrmLocaleValue(name));
        task.set("subject", new OrmLocaleValue(name));
        task.set("billNo", BILLNO);
        // Both tasks get the same field values, so the participant's delegateId is the only thing
        // that separates them.
        task.set("display", true);
        task.set("executionType", "byHand");
        task.set("endType", "pc");
        task.set("handleState", "approve");
        task.set("createDate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {task});
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("wf_hiparticipant");
        // The participant points at the task by its saved pk, so the task must be saved first.
        p.set("taskId", task.getPkValue());
        p.set("userId", 1L);
        p.set("delegateId", delegateId);
        SaveServiceHelper.save(new DynamicObject[] {p});
    }

    @Test
    void onlyDelegatedTasksAreListed() {
        task("Delegated", 99L);
        task("Own", 0L);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_delegatetask");
        p.getListFilterParameter().getQFilters().add(new QFilter("billno", "=", BILLNO));
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());
        // Loads the first page of up to 20 rows; both saved tasks would fit, so a list that
        // ignored delegation would return 2.
        DynamicObjectCollection rows = view.loadData(0, 20);
        assertEquals(1, rows.size());
        assertEquals("Delegated", rows.get(0).getString("name"));
    }
}
