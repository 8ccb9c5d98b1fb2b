// Stand-in for the host platform: hands a job to the scheduler, which passes it as a message to
// the handler registered for its type, in this process, once the sender's transaction has committed.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.MessageWatcher;

public class JobClient {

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
        MessageWatcher watcher = ExecutorService.getInstance().getObjectFactory().getMessageWatcher();
        if (!TX.isInTX()) {
            watcher.deliver(List.of(message));
            return;
        }
        // the jobs handed on in one transaction reach the scheduler together once it has committed
        TX.<List<MessageInfo>>resource(JobClient.class, () -> {
            List<MessageInfo> sent = new ArrayList<>();
            TX.afterCommit(() -> watcher.deliver(sent));
            return sent;
        }).add(message);
    }
}
