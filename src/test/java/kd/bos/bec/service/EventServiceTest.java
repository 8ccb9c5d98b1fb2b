/*
 * Tests the business event centre end to end. `event` stores an event with subscriptions to
 * services, and `trigger` fires it through the trigger API with a data map. The results are then
 * read back from job, dead-letter, log, message and process job rows. Service implementations are
 * either the nested classes here, named by class name, or inner services named by string.
 * `RECEIVED` is a static list shared by all tests, so checks compare its size before and after.
 * Log rows are saved off the calling thread, so `logOf` polls for them.
 */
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

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.asyncexecutor.schedule.AcquireAsyncEvtJobsDueTask;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.DeleteEventRuntimeDatasTask;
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
    /**
     * Random per run, and used in event numbers, service configs and data values, so queries only
     * find this run's rows.
     */
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    /**
     * Shared by every test in the class and never cleared; readers take its size first and look at
     * the last entry.
     */
    static final List<String> RECEIVED = new ArrayList<>();

    /** A custom service's implementation: keeps the event source and subscription config it is given. */
    public static class Keeping {
        /**
         * Records the event source and the subscription config string, separated by a space.
         */
        public void execute(KDBizEvent event, String config) {
            RECEIVED.add(event.getSource() + " " + config);
        }
    }

    /** A custom service whose work always fails. */
    public static class Failing {
        /**
         * Throws on every call, so every job for this service fails with "service down".
         */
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
        // Each subscription row is read by position. s[0] is a String naming an inner service or a
        // Class whose name is stored, and s[1] is the status. s[2] and s[3], if given, are the
        // service config and the error notify setting.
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
            // A String implementation marks the service as inner; a Class marks it as not inner.
            sv.set("innerservice", s[0] instanceof String);
            sv.set("implementation", s[0] instanceof String ? s[0] : ((Class<?>) s[0]).getName());
            SaveServiceHelper.save(new DynamicObject[]{sv});
            DynamicObject sub = BusinessDataServiceHelper.newDynamicObject("evt_subscription");
            sub.set("id", ID.genLongId());
            sub.set("number", "sub" + KEY);
            sub.set("event", eventId);
            sub.set("service", sv.getPkValue());
            // The default config {"key":KEY} is what the Keeping service is expected to receive.
            sub.set("serviceconfig", s.length > 2 ? s[2] : "{\"key\":\"" + KEY + "\"}");
            sub.set("errornotify", s.length > 3 ? s[3] : null);
            sub.set("status", s[1]);
            SaveServiceHelper.save(new DynamicObject[]{sub});
        }
        return eventId;
    }

    private static boolean trigger(String number) {
        Map<String, Object> data = new HashMap<>();
        data.put("bill", KEY);
        // The default data has a single "bill" entry, which message templates can name as {bill}.
        return trigger(number, data);
    }

    private static boolean trigger(String number, Map<String, Object> data) {
        Map<String, Object> params = new HashMap<>();
        params.put("eventNumber", number);
        params.put("data", data);
        // Only the API's success flag is returned; a job that fails later does not make this
        // false, as the failing-service tests show.
        return new TriggerEventApiService().doCustomService(params).getSuccess();
    }

    private static List<DynamicObject> jobs(long eventId) {
        return QueryServiceHelper.query("evt_job", "id,state,retries,exceptionMessage",
            new QFilter[]{new QFilter("eventId", "=", eventId)});
    }

    @Test
    void triggeredEventRunsEachEnabledSubscriptionFromTheJobQueue() {
        // One subscription has status "1" and one "0"; exactly one receipt and one job are
        // expected, so only the "1" subscription runs.
        long eventId = event("ok" + KEY, new Object[][]{{Keeping.class, "1"}, {Keeping.class, "0"}});

        int before = RECEIVED.size();
        assertTrue(trigger("ok" + KEY));

        assertEquals(before + 1, RECEIVED.size());
        // The newest receipt carries the subscription's default config.
        assertTrue(RECEIVED.get(RECEIVED.size() - 1).contains("{\"key\":\"" + KEY + "\"}"));
        List<DynamicObject> jobs = jobs(eventId);
        assertEquals(1, jobs.size());
        assertEquals("completed", jobs.get(0).getString("state"));
        // A log row keyed by the job id is expected; `logOf` waits for it.
        assertNotNull(logOf(new QFilter("jobid", "=", jobs.get(0).getLong("id"))));
    }

    @Test
    void unknownOrDisabledEventIsRefused() {
        // An event number that was never stored is expected to be refused.
        assertTrue(!trigger("none" + KEY));

        long eventId = event("off" + KEY, new Object[][]{{Keeping.class, "1"}});
        DynamicObject ev = BusinessDataServiceHelper.loadSingle(eventId, "evt_event");
        // The event is switched off through its "enable" field; triggering it then is refused and
        // creates no job.
        ev.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{ev});
        assertTrue(!trigger("off" + KEY));
        assertTrue(jobs(eventId).isEmpty());
    }

    @Test
    void failedEventJobIsRetriedAndThenMovedToDeadLetters() {
        long eventId = event("bad" + KEY, new Object[][]{{Failing.class, "1"}});

        // The trigger itself succeeds; the job is expected in state "errored" with the service's
        // exception text.
        assertTrue(trigger("bad" + KEY));
        DynamicObject job = jobs(eventId).get(0);
        assertEquals("errored", job.getString("state"));
        assertTrue(job.getString("exceptionMessage").contains("service down"));
        int retries = job.getInt("retries");

        // the retry falls due: the scheduled task hands it to the queue again
        DynamicObject row = BusinessDataServiceHelper.loadSingle(job.getLong("id"), "evt_job");
        // A due date one minute in the past makes the job due, so the scheduled task picks it up
        // and runs it again.
        row.set("duedate", new Date(System.currentTimeMillis() - 60000));
        SaveServiceHelper.save(new DynamicObject[]{row});
        new AcquireAsyncEvtJobsDueTask().execute(RequestContext.get(), new HashMap<>());
        // One more failed run is expected to lower the retry count by exactly one.
        assertEquals(retries - 1, jobs(eventId).get(0).getInt("retries"));

        row = BusinessDataServiceHelper.loadSingle(job.getLong("id"), "evt_job");
        row.set("duedate", new Date(System.currentTimeMillis() - 60000));
        // With one retry left and the job due again, the next failure is expected to move it to
        // dead letters.
        row.set("retries", 1);
        SaveServiceHelper.save(new DynamicObject[]{row});
        new AcquireAsyncEvtJobsDueTask().execute(RequestContext.get(), new HashMap<>());
        // The job row is gone, and a dead-letter row for the event holds the exception text in
        // both message fields.
        assertTrue(jobs(eventId).isEmpty());
        DynamicObject dead = QueryServiceHelper.queryOne("evt_deadletterjob", "id,exceptionStackMessage,exceptionMessage",
            new QFilter[]{new QFilter("eventId", "=", eventId)});
        assertNotNull(dead);
        assertTrue(dead.getString("exceptionStackMessage").contains("service down"));
        assertTrue(dead.getString("exceptionMessage").contains("service down"));
        assertNull(QueryServiceHelper.queryOne("evt_job", "id", new QFilter[]{new QFilter("id", "=", job.getLong("id"))}));
    }

    /** A message setting to the current user: title and content (the content may name event values as {name}). */
    private static String notice(String content) {
        Map<String, Object> text = new HashMap<>();
        text.put("title", "t" + KEY);
        text.put("content", content);
        Map<String, Object> cfg = new HashMap<>();
        // Receivers are a JSON array with one "person" entry for the current user.
        cfg.put("receivervalue", "[{\"type\":\"person\",\"value\":\"" + RequestContext.get().getUserId() + "\"}]");
        // The title and content are nested as a JSON string inside the config, not as an object.
        cfg.put("content", JSON.toJSONString(text));
        return JSON.toJSONString(cfg);
    }

    /** The event log's content; the host saves logs off the calling thread, so it is waited for. */
    private static String logOf(QFilter filter) {
        // Up to 100 tries 50 ms apart, about five seconds in all; null is returned if no row
        // appears.
        for (int i = 0; i < 100; i++) {
            DynamicObject log = QueryServiceHelper.queryOne("evt_log", "content", new QFilter[]{filter});
            if (log != null) {
                return log.getString("content");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling, leaving the interrupt visible to
                // the caller.
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    @Test
    void messageCarriesTheBillValuesAndTheEventChain() {
        // "event-send-message" is an inner service; its content "bill {bill}" is expected to
        // become "bill " + KEY from the trigger data.
        long eventId = event("msg" + KEY, new Object[][]{{"event-send-message", "1", notice("bill {bill}")}});

        assertTrue(trigger("msg" + KEY));

        assertTrue(QueryServiceHelper.exists("wf_msg_message", new QFilter[]{new QFilter("content", "=", "bill " + KEY)}));
        String log = logOf(new QFilter("eventid", "=", eventId));
        // The event's log content is expected to name the event number.
        assertTrue(log.contains("msg" + KEY), log);
    }

    @Test
    void failedJobSendsItsErrorNotice() {
        // The failing service gets config "{}", and its error notify setting is a message whose
        // content is expected to come out as "failed " + KEY.
        event("err" + KEY, new Object[][]{{Failing.class, "1", "{}", notice("failed {bill}")}});

        assertTrue(trigger("err" + KEY));

        assertTrue(QueryServiceHelper.exists("wf_msg_message", new QFilter[]{new QFilter("content", "=", "failed " + KEY)}));
    }

    @Test
    void customOperationRunsOnItsRecord() {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject("evt_service");
        target.set("number", "target" + KEY);
        SaveServiceHelper.save(new DynamicObject[]{target});
        // The config names the target entity and the "delete" operation; the record's key is
        // passed as "businesskey" in the data.
        event("op" + KEY, new Object[][]{{"customevent-execute-operation", "1", "{\"targetentity\":\"evt_service\",\"operation\":\"delete\"}"}});

        Map<String, Object> data = new HashMap<>();
        data.put("businesskey", String.valueOf(target.getPkValue()));
        assertTrue(trigger("op" + KEY, data));

        // The target record is expected to be gone once the trigger returns.
        assertNull(BusinessDataServiceHelper.loadSingle(target.getPkValue(), "evt_service"));
    }

    @Test
    void cleanUpDeletesOldFinishedJobsAndKeepsTodays() {
        long oldEvent = event("old" + KEY, new Object[][]{{Keeping.class, "1"}});
        long newEvent = event("new" + KEY, new Object[][]{{Keeping.class, "1"}});
        assertTrue(trigger("old" + KEY));
        assertTrue(trigger("new" + KEY));
        for (long e : new long[]{oldEvent, newEvent}) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(jobs(e).get(0).getLong("id"), "evt_job");
            // The old job ends 400 days ago (400 × 24 × 3600 × 1000 = 34,560,000,000 ms, kept in
            // long) and the new one ends now.
            row.set("endTime", new Date(System.currentTimeMillis() - (e == oldEvent ? 400L : 0L) * 24 * 3600 * 1000));
            SaveServiceHelper.save(new DynamicObject[]{row});
        }

        // The clean-up task is expected to delete only the old job and keep the one that ended
        // today.
        new DeleteEventRuntimeDatasTask().execute(RequestContext.get(), new HashMap<>());

        assertTrue(jobs(oldEvent).isEmpty());
        assertEquals(1, jobs(newEvent).size());
    }

    @Test
    void startProcessPassesEveryExtraParameter() {
        event("proc" + KEY, new Object[][]{{"event-start-process", "1"}});

        Map<String, Object> data = new HashMap<>();
        data.put("entityNumber", "evt_service");
        // The business key is built from KEY's hash, so the process job row can be found by it
        // afterwards.
        data.put("businessKey", "9" + KEY.hashCode());
        data.put("p1", "a" + KEY);
        data.put("p2", "b" + KEY);
        assertTrue(trigger("proc" + KEY, data));

        String cfg = QueryServiceHelper.queryOne("wf_job", "jobHandlerConfiguration",
            new QFilter[]{new QFilter("businessKey", "=", "9" + KEY.hashCode())}).getString("jobHandlerConfiguration");
        // Both extra data entries, p1 and p2, are expected in the job handler configuration.
        assertTrue(cfg.contains("a" + KEY) && cfg.contains("b" + KEY), cfg);
    }

    @Test
    void emailMessageWithPlainContentAndNoTitleIsSent() {
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("receivervalue", "[{\"type\":\"person\",\"value\":\"" + RequestContext.get().getUserId() + "\"}]");
        // The email channel is asked for as well; the content is plain text, not JSON, and there
        // is no title, yet the message is still expected.
        cfg.put("notifytype", "mcenter,email");
        cfg.put("content", "mail {bill}");
        event("mail" + KEY, new Object[][]{{"event-send-message", "1", JSON.toJSONString(cfg)}});

        assertTrue(trigger("mail" + KEY));

        assertTrue(QueryServiceHelper.exists("wf_msg_message", new QFilter[]{new QFilter("content", "=", "mail " + KEY)}));
    }
}
