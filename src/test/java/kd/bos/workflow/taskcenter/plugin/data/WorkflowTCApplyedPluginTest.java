/*
 * Tests that the applied list over wf_hiprocinst shows only the processes the current user
 * started. started saves a running execution and an ended history row for one bill number and one
 * starter. The test calls it for the current user and for another user id, filters the list to
 * this run's entity number, and expects only the current user's bill.
 */
package kd.bos.workflow.taskcenter.plugin.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The task centre's applied list: the processes the current user started. */
class WorkflowTCApplyedPluginTest {
    /**
     * Random entity number carried by every row saved here. The list filter on it keeps out rows
     * from other runs and other tests.
     */
    private static final String ENTITY = "ap" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /** A process the user started: running (an execution) and, once ended, its history row. */
    private static void started(String billNo, long userId) {
        // The same loop fills both entities, so each bill gets one execution row and one history
        // row with the same starter and creation date.
        for (String entity : new String[] {"wf_execution", "wf_hiprocinst"}) {
            DynamicObject e = BusinessDataServiceHelper.newDynamicObject(entity);
            e.set("billNo", billNo);
            // The two entities spell the field differently: entityNumber on the execution and
            // entitynumber on the history row.
            e.set("wf_execution".equals(entity) ? "entityNumber" : "entitynumber", ENTITY);
            e.set("startUserId", userId);
            e.set("createDate", new Date());
            // Only the execution gets zero parent and super-execution ids; only the history row
            // gets an end time and a creator id.
            if ("wf_execution".equals(entity)) {
                e.set("parentId", 0L);
                e.set("superExecutionId", 0L);
            } else {
                e.set("endTime", new Date());
                e.set("creatorid", userId);
            }
            SaveServiceHelper.save(new DynamicObject[] {e});
        }
    }

    @Test
    void loadingListsTheProcessesTheCurrentUserStarted() {
        started("MINE-" + ENTITY, RequestContext.get().getCurrUserId());
        // The other starter is the current user id plus one, so it always differs from the current
        // user.
        started("OTHER-" + ENTITY, RequestContext.get().getCurrUserId() + 1);

        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_hiprocinst");
        p.getListFilterParameter().getQFilters().add(new QFilter("entitynumber", "=", ENTITY));
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());

        // Reads the first page of up to 20 rows. The filter leaves only this run's two history
        // rows as candidates, and only the MINE bill should remain.
        DynamicObjectCollection rows = view.loadData(0, 20);
        assertEquals(1, rows.size());
        assertEquals("MINE-" + ENTITY, rows.get(0).getString("billno"));
    }
}
