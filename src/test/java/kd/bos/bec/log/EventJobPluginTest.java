/*
 * Tests the event job detail screen, which shows a text in its exception message field. The `open`
 * helper stores a job whose root is itself and whose exception text names its id. It then opens
 * the job by primary key and reads that field. If a log row with scene "dispatchEventJob" exists
 * for the job, its content is expected in the field; otherwise the job's own exception text is
 * expected.
 */
package kd.bos.bec.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The event job screen shows the dispatch log of its job, or the job record's own exception text. */
class EventJobPluginTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static long freshId() {
        // Draws from 1,000,000,000 up to half of Long.MAX_VALUE, so each test gets a job id that
        // is very unlikely to match a stored row.
        return ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE / 2);
    }

    /** The job detail view of a stored job (its own root), opened by its key as the event log list opens it. */
    private static String open(long jobId, long procInstId) {
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("evt_job");
        job.set("id", jobId);
        // The root job id equals the job's own id, making it a root job; the process definition is
        // 0.
        job.set("rootJobId", jobId);
        job.set("processInstanceId", procInstId);
        job.set("processDefinitionId", 0L);
        job.set("exceptionMessage", "job failed " + jobId);
        SaveServiceHelper.save(new DynamicObject[] {job});
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("evt_job");
        p.setPkId(jobId);
        BillView view = new BillView(p);
        view.bindPlugins();
        assertTrue(view.open());
        // The field is read once `open` returns, so it holds whatever the screen's plugins filled
        // in while opening.
        return (String) view.getModel().getValue("exceptionmessage");
    }

    @Test
    void showsTheDispatchLogElseTheJobRecordsException() {
        long jobId = freshId();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("evt_log");
        log.set("jobid", jobId);
        log.set("scene", "dispatchEventJob");
        log.set("content", "dispatch failed " + jobId);
        SaveServiceHelper.save(new DynamicObject[] {log});
        // A log row for this job with scene "dispatchEventJob" is stored first, and the process
        // instance is 7; the log content is expected instead of the job text.
        assertEquals("dispatch failed " + jobId, open(jobId, 7L));

        long other = freshId();
        // A fresh id with no log row and process instance 0 falls back to the job record's own
        // text.
        assertEquals("job failed " + other, open(other, 0L));
    }
}
