// Stand-in for the host platform: hands a job to the scheduler, which passes it as a message to
// the handler registered for its type, in this process, once the sender's transaction has committed.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;

public class JobClient {
    private static final Log log = LogFactory.getLog(JobClient.class);

    public static void dispatch(JobInfo jobInfo) {
        MessageInfo message = new MessageInfo();
        message.setTitle(jobInfo.getName());
        message.setTaskId(jobInfo.getId());
        message.setMessageType(jobInfo.getJobType() == JobType.WORKFLOW ? MessageType.WorkFlowJOB : MessageType.JOB);
        RequestContext rc = RequestContext.get();
        if (rc != null) {
            message.setTenantId(rc.getTenantId());
            message.setAccountId(rc.getAccountId());
        }
        Map<String, Object> body = new HashMap<>();
        body.put("job", jobInfo);
        message.setBody(body);
        if (!TX.isInTX()) {
            ExecutorService.getInstance().getObjectFactory().getMessageWatcher().deliver(message);
            return;
        }
        TX.afterCommit(() -> {
            try {
                ExecutorService.getInstance().getObjectFactory().getMessageWatcher().deliver(message);
            } catch (RuntimeException e) {
                log.error("job " + jobInfo.getId() + " failed: " + e);
            }
        });
    }
}
