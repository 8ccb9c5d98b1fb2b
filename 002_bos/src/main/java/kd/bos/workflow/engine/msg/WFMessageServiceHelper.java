/*
 * Sends task-related notices (circulation, reminders, due warnings) as async messages.
 * buildLinkMessage fills in recipients, content, scene, sender and a link to the task page when
 * the task is found. send wraps the message in a context built from the task id and hands it to
 * the command context's message service. Warnings reuse the same builder, then replace its type
 * and channels.
 */
package kd.bos.workflow.engine.msg;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 任务相关的通知（传阅、催办、预警）：带任务页面链接，经流程消息服务异步发出
 */
public class WFMessageServiceHelper {

    public static void sendLinkMessageForCirculation(Long taskId, ILocaleString content, List<Long> userIds, Long senderId) {
        // The circulation flag makes the link the circulation page of the task.
        MessageInfo info = buildLinkMessage(taskId, content, null, userIds, senderId, MessageTypeEnum.CIRCULATION.getNumber(), true);
        send(taskId, info);
    }

    public static void sendLinkMessageForReminders(Long taskId, ILocaleString content, List<Long> userIds, Long senderId) {
        // Reminders use the "reminder" scene and the plain to-handle page link.
        MessageInfo info = buildLinkMessage(taskId, content, null, userIds, senderId, MessageTypeEnum.URGENCY.getNumber(), false);
        send(taskId, info);
    }

    /** 任务到期预警/报警：type 为消息类型（warning、alarm），channels 为该类型的渠道 */
    public static void sendMessageForWarning(Long taskId, ILocaleString content, ILocaleString title, List<Long> userIds, Long senderId,
            String channels, String type) {
        // No scene is passed here; the type and channels set just after replace the "message"
        // defaults the builder put in.
        MessageInfo info = buildLinkMessage(taskId, content, title, userIds, senderId, null, false);
        info.setType(type);
        info.setNotifyType(channels);
        send(taskId, info);
    }

    private static MessageInfo buildLinkMessage(Long taskId, ILocaleString content, ILocaleString title, List<Long> userIds, Long senderId,
            String scene, boolean circulation) {
        MessageInfo info = new MessageInfo();
        info.setType("message");
        // The default channels of the "message" type; sendMessageForWarning overwrites them
        // afterwards.
        info.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("message"));
        info.setUserIds(userIds);
        info.setMessageContent(content);
        if (title != null) {
            info.setMessageTitle(title);
        }
        info.setTplScene(scene);
        if (senderId != null) {
            info.putParam("senderId", senderId);
        }
        CommandContext commandContext = Context.getCommandContext();
        // The link is added only when a command context exists and the task is found; otherwise
        // the message goes out without a URL.
        TaskEntity task = commandContext == null ? null : commandContext.getTaskEntityManager().findById(taskId);
        if (task != null) {
            // The same URL serves the PC and mobile links.
            String url = circulation ? MessageServiceUtil.buildWebPageForTaskEntityAndCirculation(task)
                : MessageServiceUtil.buildWebPageForTaskEntity(task, "toHandle");
            info.setContentUrl(url);
            info.setMobContentUrl(url);
        }
        return info;
    }

    private static void send(Long taskId, MessageInfo info) {
        MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
        // Unlike the builder, this line calls into the command context without a null check, so
        // every send must run inside an engine command.
        Context.getCommandContext().getMessageService().sendMessage(ctx, info);
    }
}
