/*
 * Builds a failure notice for one job and sends it to the workflow administrators through the
 * command context's message service. execute copies the job's process, execution, bill and entity
 * identifiers into a MessageContext. It then fills a MessageInfo: recipients come from
 * getAdminIds, the reason text from getReason, and the instance id, job id and suspended flag go
 * in as parameters. The job and the exception are transient, so a command restored by Java
 * deserialization has a null job and does nothing.
 */
package kd.bos.workflow.engine.impl.cmd.system;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Tells the workflow administrators that a job of a process failed: which process instance and
 * bill, what went wrong and whether the process instance was suspended because of it.
 * <p>
 * The administrators are the ids cached as the workflow administrators (comma separated), else the
 * system administrator. Sending is best effort: a failure to send is logged and never disturbs the
 * failure handling that calls this command.
 */
public class SendMessageToAdminsCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(SendMessageToAdminsCmd.class);

    private final transient JobEntity job;
    private final boolean suspended;
    private final transient WFEngineException exception;

    public SendMessageToAdminsCmd(JobEntity job, boolean suspended, WFEngineException exception) {
        this.job = job;
        this.suspended = suspended;
        this.exception = exception;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Without a job or a process instance there is nothing to point the message at, so nothing
        // is sent and no warning is logged.
        if (job == null || job.getProcessInstanceId() == null) {
            return null;
        }
        // Every step from here sits inside the try, including the admin lookup and the text
        // formatting, so a failure in any of them only ends in a warning.
        try {
            MessageContext ctx = new MessageContext();
            ctx.setProcessInstanceId(job.getProcessInstanceId());
            ctx.setProcessDefinitionId(job.getProcessDefinitionId());
            ctx.setExecutionId(job.getExecutionId());
            ctx.setBusinessKey(job.getBusinessKey());
            ctx.setEntityNumber(job.getEntityNumber());

            MessageInfo info = new MessageInfo();
            info.setType("message");
            info.setEntityNumber(job.getEntityNumber());
            info.setUserIds(getAdminIds());
            // The title depends on the suspended flag. In the content, %1$s is the instance id,
            // %2$s the business key, %3$s the job id and %4$s the text from getReason.
            info.setMessageTitle(new LocaleString(suspended
                    ? ResManager.loadKDString("流程执行异常，流程已挂起", "SendMessageToAdminsCmd_0", "bos-wf-engine")
                    : ResManager.loadKDString("流程执行异常", "SendMessageToAdminsCmd_1", "bos-wf-engine")));
            info.setMessageContent(new LocaleString(String.format(
                    ResManager.loadKDString("流程实例[%1$s]（单据[%2$s]）的后台任务[%3$s]执行失败：%4$s", "SendMessageToAdminsCmd_2", "bos-wf-engine"),
                    job.getProcessInstanceId(), job.getBusinessKey(), job.getId(), getReason())));
            info.putParam("processInstanceId", job.getProcessInstanceId());
            info.putParam("jobId", job.getId());
            info.putParam("suspended", suspended);
            commandContext.getMessageService().sendMessage(ctx, info);
        } catch (Exception e) {
            // The job cannot be null here because of the guard at the top, so its id is always
            // available for the warning.
            log.warn(String.format("send job failure message of job %s to admins failed: %s", job.getId(), e.getMessage()));
        }
        return null;
    }

    /**
     * Prefers the message of the exception given to the constructor. An empty one falls back to
     * the message stored on the job, and if both are empty the reason is an empty string, so the
     * content ends right after the colon.
     */
    private String getReason() {
        if (exception != null && WfUtils.isNotEmpty(exception.getMessage())) {
            return exception.getMessage();
        }
        return WfUtils.isNotEmpty(job.getExceptionMessage()) ? job.getExceptionMessage() : "";
    }

    /**
     * Example: a cached value " 12, 12,abc,,7" yields [12, 7]. Tokens are trimmed, empty and
     * non-digit tokens are dropped, and repeats are skipped while the first order is kept.
     */
    private static List<Long> getAdminIds() {
        List<Long> ids = new ArrayList<>();
        String cached = WfCacheHelper.getWfAdminUserIdsCache();
        if (WfUtils.isNotEmpty(cached)) {
            for (String id : cached.split(",")) {
                String trimmed = id.trim();
                if (!trimmed.isEmpty() && trimmed.chars().allMatch(Character::isDigit)) {
                    // A digit run too long for a long makes Long.valueOf throw
                    // NumberFormatException, which the catch in execute turns into a warning with
                    // no message sent.
                    Long value = Long.valueOf(trimmed);
                    if (!ids.contains(value)) {
                        ids.add(value);
                    }
                }
            }
        }
        // When the cache is empty or holds no usable id, WfConstanst.ADMIN becomes the only
        // recipient, so the list is never empty.
        if (ids.isEmpty()) {
            ids.add(WfConstanst.ADMIN);
        }
        return ids;
    }
}
