package kd.bos.bec.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.asyncexecutor.schedule.AcquireAsyncEvtJobsDueTask;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.TriggerEventApiService;

/** The business event centre: a triggered event becomes one job per enabled subscription, run from the job queue. */
class EventServiceTest {
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    static final List<String> RECEIVED = new ArrayList<>();

    /** A custom service's implementation: keeps the event source and subscription config it is given. */
    public static class Keeping {
        public void execute(KDBizEvent event, String config) {
            RECEIVED.add(event.getSource() + " " + config);
        }
    }

    /** A custom service whose work always fails. */
    public static class Failing {
        public void execute(KDBizEvent event, String config) {
            throw new IllegalStateException("service down");
        }
    }

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /** An event with one subscription per (implementation, status) pair; returns the event id. */
    private static long event(String number, Object[][] subscriptions) {
        long eventId = ID.genLongId();
        DynamicObject ev = BusinessDataServiceHelper.newDynamicObject("evt_event");
        ev.set("id", eventId);
        ev.set("number", number);
        SaveServiceHelper.save(new DynamicObject[]{ev});
        for (Object[] s : subscriptions) {
            DynamicObject sv = BusinessDataServiceHelper.newDynamicObject("evt_service");
            sv.set("id", ID.genLongId());
            sv.set("number", "sv" + KEY);
            sv.set("name", "service " + KEY);
            sv.set("innerservice", false);
            sv.set("implementation", ((Class<?>) s[0]).getName());
            SaveServiceHelper.save(new DynamicObject[]{sv});
            DynamicObject sub = BusinessDataServiceHelper.newDynamicObject("evt_subscription");
            sub.set("id", ID.genLongId());
            sub.set("number", "sub" + KEY);
            sub.set("event", eventId);
            sub.set("service", sv.getPkValue());
            sub.set("serviceconfig", "{\"key\":\"" + KEY + "\"}");
            sub.set("status", s[1]);
            SaveServiceHelper.save(new DynamicObject[]{sub});
        }
        return eventId;
    }

    private static boolean trigger(String number) {
        Map<String, Object> params = new HashMap<>();
        params.put("eventNumber", number);
        Map<String, Object> data = new HashMap<>();
        data.put("bill", KEY);
        params.put("data", data);
        return new TriggerEventApiService().doCustomService(params).getSuccess();
    }

    private static List<DynamicObject> jobs(long eventId) {
        return QueryServiceHelper.query("evt_job", "id,state,retries,exceptionMessage",
            new QFilter[]{new QFilter("eventId", "=", eventId)});
    }

    @Test
    void triggeredEventRunsEachEnabledSubscriptionFromTheJobQueue() {
        long eventId = event("ok" + KEY, new Object[][]{{Keeping.class, "1"}, {Keeping.class, "0"}});

        assertTrue(trigger("ok" + KEY));

        assertEquals(1, RECEIVED.stream().filter(r -> r.contains(KEY)).count());
        assertTrue(RECEIVED.get(RECEIVED.size() - 1).contains("{\"key\":\"" + KEY + "\"}"));
        List<DynamicObject> jobs = jobs(eventId);
        assertEquals(1, jobs.size());
        assertEquals("completed", jobs.get(0).getString("state"));
        assertTrue(QueryServiceHelper.exists("evt_log", new QFilter[]{new QFilter("jobid", "=", jobs.get(0).getLong("id"))}));
    }

    @Test
    void unknownEventIsRefused() {
        assertTrue(!trigger("none" + KEY));
    }

    @Test
    void failedEventJobIsRetriedAndThenMovedToDeadLetters() {
        long eventId = event("bad" + KEY, new Object[][]{{Failing.class, "1"}});

        assertTrue(trigger("bad" + KEY));
        DynamicObject job = jobs(eventId).get(0);
        assertEquals("errored", job.getString("state"));
        assertTrue(job.getString("exceptionMessage").contains("service down"));
        int retries = job.getInt("retries");

        // the retry falls due: the scheduled task hands it to the queue again
        DynamicObject row = BusinessDataServiceHelper.loadSingle(job.getLong("id"), "evt_job");
        row.set("duedate", new Date(System.currentTimeMillis() - 60000));
        SaveServiceHelper.save(new DynamicObject[]{row});
        new AcquireAsyncEvtJobsDueTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(retries - 1, jobs(eventId).get(0).getInt("retries"));

        row = BusinessDataServiceHelper.loadSingle(job.getLong("id"), "evt_job");
        row.set("duedate", new Date(System.currentTimeMillis() - 60000));
        row.set("retries", 1);
        SaveServiceHelper.save(new DynamicObject[]{row});
        new AcquireAsyncEvtJobsDueTask().execute(RequestContext.get(), new HashMap<>());
        assertTrue(jobs(eventId).isEmpty());
        DynamicObject dead = QueryServiceHelper.queryOne("evt_deadletterjob", "id,exceptionStackMessage",
            new QFilter[]{new QFilter("eventId", "=", eventId)});
        assertNotNull(dead);
        assertTrue(dead.getString("exceptionStackMessage").contains("service down"));
        assertNull(QueryServiceHelper.queryOne("evt_job", "id", new QFilter[]{new QFilter("id", "=", job.getLong("id"))}));
    }
}
