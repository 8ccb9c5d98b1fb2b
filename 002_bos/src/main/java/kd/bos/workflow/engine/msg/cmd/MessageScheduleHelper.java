package kd.bos.workflow.engine.msg.cmd;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * Class responsible for scheduling the creation of asynchronous jobs
 *
 */
public final class MessageScheduleHelper {

    private static Log logger = LogFactory.getLog(MessageScheduleHelper.class);

    /**
     * Does nothing for a null or empty notify type. Example: "email,,sms" yields two jobs when
     * both channels are enabled, because the empty middle entry is skipped.
     */
    public static void sendToDoAsync(MessageContext ctx, ToDoInfo info) {
        if (info.getNotifyType() == null || info.getNotifyType().length() <= 0)
            return;

        String[] types = info.getNotifyType().split(",");
        // Context.getCommandContext() reads the command context of the executing command, so this
        // helper works only inside command execution.
        CommandContext commandContext = Context.getCommandContext();
        for (String type : types) {
            if (WfUtils.isNotEmpty(type) && WfConfigurationUtil.isEnabled(type)) {
                JobEntity job = commandContext.getJobManager().createToDoJob(ctx, info, type);
                commandContext.getJobManager().scheduleAsyncJob(job);
            }
        }
    }

    public static void sendDealToDoAsync(MessageContext ctx, ToDoInfo info) {
        if (info.getNotifyType() == null || info.getNotifyType().length() <= 0)
            return;

        String[] types = info.getNotifyType().split(",");
        CommandContext commandContext = Context.getCommandContext();
        for (String type : types) {
            if (WfUtils.isNotEmpty(type) && WfConfigurationUtil.isEnabled(type)) {
                info.setState(ToDoInfo.State.DEAL);
                JobEntity job = commandContext.getJobManager().createToDoJob(ctx, info, type);
                commandContext.getJobManager().scheduleAsyncJob(job);

                MessageServiceImpl impl = (MessageServiceImpl) commandContext.getMessageService();
                AbstractMessageServiceHandler messageServiceHandler = impl.getService(type);
                logger.info(String.format("messageScheduleHelper-serviceHandler:%s", type));
                // For handlers that report canCheck, a timer job created for checking the to-do is
                // inserted alongside the async job.
                if (canCheckJob(messageServiceHandler)) {
                    // push check job
                    TimerJobEntity checkJob = commandContext.getJobManager().createTimeJobForCheckToDoJob(ctx, info, type);
                    commandContext.getTimerJobEntityManager().insert(checkJob);
                    logger.info(String.format("messageScheduleHelper-serviceHandler:%s-pushcheckjob", type));
                }

            }
        }
    }

    /**
     * Except yunzhijia 除协同外
     *
     * @param ctx
     * @param info
     */
    @Deprecated
    public static void sendToDoAsyncExceptYunzhijia(MessageContext ctx, ToDoInfo info) {
        // Same as sendToDoAsync, but skips two named channels, compared case-insensitively.
        if (info.getNotifyType() == null || info.getNotifyType().length() <= 0)
            return;

        String[] types = info.getNotifyType().split(",");
        CommandContext commandContext = Context.getCommandContext();
        for (String type : types) {
            if (WfUtils.isNotEmpty(type) && WfConfigurationUtil.isEnabled(type)) {
                if (!"yunzhijia".equalsIgnoreCase(type) && !"yunzhijiaeco".equalsIgnoreCase(type)) {
                    JobEntity job = commandContext.getJobManager().createToDoJob(ctx, info, type);
                    commandContext.getJobManager().scheduleAsyncJob(job);
                }
            }
        }
    }

    /**
     * A null or empty list schedules nothing; otherwise each info is enriched by buildMessage and
     * then becomes one message job.
     */
    public static void sendMessageAsync(MessageContext ctx, List<MessageInfo> infos) {
        if (infos != null && infos.size() > 0) {
            CommandContext commandContext = Context.getCommandContext();
            for (MessageInfo messageInfo : infos) {
                messageInfo = buildMessage(ctx, messageInfo);
                JobEntity job = commandContext.getJobManager().createMessageJob(ctx, messageInfo);
                commandContext.getJobManager().scheduleAsyncJob(job);
            }
        }
    }

    /**
     * Content values are rewritten in place through MessageServiceUtil.getContent. When the info
     * has no title, one is built for each language from the first line of the raw content.
     * Example: content {"zh_CN": "Approve\nDetails"} with no title gives a zh_CN title of
     * getTitle("Approve").
     */
    private static MessageInfo buildMessage(MessageContext ctx, MessageInfo info) {

        ILocaleString content = info.getMessageContent();
        if (WfUtils.isNotEmpty(content)) {
            ILocaleString title = info.getMessageTitle();
            boolean titleIsEmpty = WfUtils.isEmpty(title);
            ILocaleString tempTitle = new LocaleString();
            for (Map.Entry<String, String> entry : content.entrySet()) {
                String value = entry.getValue();
                entry.setValue(MessageServiceUtil.getContent(value));
                if (titleIsEmpty) {
                    // Splits the value read before the rewrite, so the title comes from the
                    // unprocessed first line.
                    tempTitle.put(entry.getKey(), MessageServiceUtil.getTitle(value.split("\n")[0]));
                }
            }
            info.setMessageContent(content);
            if (titleIsEmpty) {
                title = tempTitle;
            } else {
                // An existing title is kept, but each of its language values is passed through
                // getTitle.
                for (Map.Entry<String, String> entry : title.entrySet()) {
                    entry.setValue(MessageServiceUtil.getTitle(entry.getValue()));
                }
            }
            info.setMessageTitle(title);
        }

        info.setSendTime(new Date(System.currentTimeMillis()));

        // Messages whose source is "wfNode" get an empty entity number; all others take the entity
        // number from the context.
        info.setEntityNumber("wfNode".equals(info.getSource()) ? "" : ctx.getEntityNumber());
        // PROCEND ADMINALARM message does not have a businessDataId
        if (!MessageTypeEnum.PROCEND.getNumber().equals(info.getTplScene()) && !MessageTypeEnum.ADMINALARM.getNumber().equals(info.getTplScene())) {
            info.setBizDataId(ctx.getTaskId());
        }

        info.setMessageTag(WfUtils.getPromptWordLocaleString("工作流", "MessageScheduleHelper_1", "bos-wf-engine"));
        info.setPubaccNumber("flowassist");

        if (MessageTypeEnum.CIRCULATION.getNumber().equals(info.getTplScene())) {
            info.setOperation(MessageTypeEnum.CIRCULATION.getNumber());
        }
        // attach the serialized message context
        Map<String, Object> param = info.getParams();
        // Relies on getParams() returning a non-null map; the whole context is stored there as
        // JSON under "messageContext".
        param.put("messageContext", SerializationUtils.toJsonString(ctx));

        return info;
    }

    /**
     * Joins the non-empty channels with commas and trims each one. Example: ["email", " sms "]
     * gives "email,sms", and an empty list gives "".
     */
    public static String getChannelInfo(List<String> channelList) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < channelList.size(); i++) {
            String chan = channelList.get(i);
            if (WfUtils.isNotEmpty(chan)) {
                if (i == channelList.size() - 1) {
                    sb.append(chan.trim());
                } else {
                    sb.append(chan.trim()).append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * True only when the channel is enabled in configuration and the handler exists and reports
     * canSynch.
     */
    public static boolean canSynch(String channel, AbstractMessageServiceHandler serviceHandler) {
        boolean canSynch = false;
        if (WfConfigurationUtil.isEnabled(channel) && serviceHandler != null && serviceHandler.canSynch()) {
            canSynch = true;
        }
        return canSynch;
    }

    /**
     * True only for a non-null handler that reports canCheck; unlike canSynch, the channel's
     * enabled flag is not consulted.
     */
    public static boolean canCheckJob(AbstractMessageServiceHandler serviceHandler) {
        boolean canCheckJob = false;
        if (serviceHandler != null && serviceHandler.canCheck()) {
            canCheckJob = true;
        }
        return canCheckJob;
    }
}
