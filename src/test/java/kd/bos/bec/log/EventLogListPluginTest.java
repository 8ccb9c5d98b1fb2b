/*
 * Tests the event log list: a list view over "evt_job" bills, opened through the `open` helper
 * with a given show parameter. A "businessKey" passed in the custom "data" map narrows the rows to
 * that key. A creation date range longer than three months makes loading fail. The toolbar's bill
 * button opens the bill a job points to, and gives a tip once that bill is deleted.
 */
package kd.bos.bec.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The event log list: opened for one business key it lists that key's jobs; a range over three months is refused. */
class EventLogListPluginTest {
    /**
     * A random eight-character key, so jobs stored by earlier runs do not match this run's filter.
     */
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Every list opens as "bos_list" showing "evt_job" bills; only the show parameter differs per
     * test.
     */
    private static ListView open(ListShowParameter p) {
        p.setFormId("bos_list");
        p.setBillFormId("evt_job");
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void openedForABusinessKeyItListsThatKeysJobs() {
        // The second job's key starts with KEY. A count of exactly 1 below therefore shows the key
        // is matched exactly, not by prefix.
        for (String key : new String[] {KEY, KEY + "x"}) {
            DynamicObject job = BusinessDataServiceHelper.newDynamicObject("evt_job");
            job.set("businessKey", key);
            job.set("createDate", new Date());
            SaveServiceHelper.save(new DynamicObject[] {job});
        }
        ListShowParameter p = new ListShowParameter();
        // The key travels in the custom parameter "data" as a one-entry map, the way the list is
        // opened for one business key.
        p.setCustomParam("data", Collections.singletonMap("businessKey", KEY));
        DynamicObjectCollection rows = open(p).loadData(0, 20);
        assertEquals(1, rows.size());
        assertEquals(KEY, rows.get(0).getString("businessKey"));
    }

    @Test
    void aCreationRangeOverThreeMonthsIsRefused() {
        ListShowParameter p = new ListShowParameter();
        Date now = new Date();
        // 120 days back: 120 × 24 × 3600 × 1000 = 10,368,000,000 ms. The long literal keeps this
        // product from overflowing int.
        p.getListFilterParameter().getQFilters().add(new QFilter("createdate", ">=", new Date(now.getTime() - 120L * 24 * 3600 * 1000)));
        p.getListFilterParameter().getQFilters().add(new QFilter("createdate", "<=", now));
        ListView view = open(p);
        // Opening with the range succeeds; the refusal is expected only when rows are loaded.
        assertThrows(KDBizException.class, () -> view.loadData(0, 20));
    }

    @Test
    void openBillShowsTheJobsBillAndSaysSoWhenItIsGone() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("evt_service");
        bill.set("number", "bill" + KEY);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("evt_job");
        job.set("entityNumber", "evt_service");
        // The job points at the bill through its entity number and the bill's primary key as a
        // string.
        job.set("businessKey", String.valueOf(bill.getPkValue()));
        SaveServiceHelper.save(new DynamicObject[] {job});
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(job.getPkValue()));

        ListView view = open(new ListShowParameter());
        view.setSelectedRows(rows);
        // Clicking "btnbill" with the job row selected is expected to show the "evt_service" form
        // and post no message.
        view.getControl("toolbarap").itemClick("btnbill", "btnbill");
        assertEquals("evt_service", view.getShownForms().get(0).getFormId());
        assertTrue(view.getMessages().isEmpty());

        DeleteServiceHelper.delete("evt_service", new Object[] {bill.getPkValue()});
        // After the bill is deleted, the same click is expected to give a "tip" message.
        view.getControl("toolbarap").itemClick("btnbill", "btnbill");
        assertEquals("tip", view.getMessages().get(0).getKind());
    }
}
