package kd.bos.workflow.message.service.util;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.id.ID;
import kd.bos.message.utils.MessageUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 消息的存储：消息存入 wf_msg_message，每个接收人一行存入 wf_msg_msgreceiver（未读），消息中心页面由此读取
 */
public class MessageOperateUtils {
    public static final String MESSAGE = "wf_msg_message";
    public static final String RECEIVER = "wf_msg_msgreceiver";

    /** 存储消息及其接收人，返回消息 id（消息已有 id 时沿用） */
    public static Long saveMessage(MessageInfo message) {
        // A null or 0 id counts as absent and gets a new one; the id is written back so the caller
        // and the receiver rows share it.
        Long id = message.getId() != null && message.getId() != 0L ? message.getId() : ID.genLongId();
        message.setId(id);
        // One timestamp feeds sendtime and every createdate, so the message and all its receiver
        // rows carry the same time.
        Date now = message.getSendTime() != null ? message.getSendTime() : new Date();
        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject(MESSAGE);
        msg.set("id", id);
        // The localized title wins; otherwise the plain title is wrapped as a LocaleString.
        // Content follows the same rule.
        msg.set("title", message.getMessageTitle() != null ? message.getMessageTitle() : new LocaleString(message.getTitle()));
        msg.set("content", message.getMessageContent() != null ? message.getMessageContent() : new LocaleString(message.getContent()));
        msg.set("contenturl", message.getContentUrl());
        msg.set("mobcontenturl", message.getMobContentUrl());
        // type stays unset when the message has no type or its type info has no "id".
        Map<String, Object> typeInfo = message.getType() == null ? null : MessageUtils.getMessageTypeInfo(message.getType());
        if (typeInfo != null && typeInfo.get("id") != null) {
            msg.set("type", typeInfo.get("id"));
        }
        msg.set("tag", message.getMessageTag() != null ? message.getMessageTag().getLocaleValue() : message.getTag());
        msg.set("entitynumber", message.getEntityNumber());
        msg.set("bizdataid", message.getBizDataId());
        msg.set("notifytype", message.getNotifyType());
        msg.set("tplscene", message.getTplScene());
        msg.set("operation", message.getOperation());
        msg.set("pubaccnumber", message.getPubaccNumber());
        msg.set("source", message.getSource());
        msg.set("toall", message.isToAll());
        msg.set("senderid", senderOf(message));
        msg.set("sendtime", now);
        msg.set("createdate", now);
        msg.set("config", SerializationUtils.toJsonString(message.getParams()));
        // The message row is saved before its receivers; a null or empty user list saves no
        // receiver rows.
        SaveServiceHelper.save(new DynamicObject[]{msg});
        if (message.getUserIds() != null && !message.getUserIds().isEmpty()) {
            DynamicObject[] receivers = new DynamicObject[message.getUserIds().size()];
            for (int i = 0; i < receivers.length; i++) {
                DynamicObject r = BusinessDataServiceHelper.newDynamicObject(RECEIVER);
                r.set("id", ID.genLongId());
                r.set("messageid", id);
                r.set("receiverid", message.getUserIds().get(i));
                // Every receiver starts unread, one row per user id, in list order.
                r.set("readstate", "unread");
                r.set("createdate", now);
                receivers[i] = r;
            }
            SaveServiceHelper.save(receivers);
        }
        return id;
    }

    /**
     * The sender is the "senderId" param when present, parsed as a Long so a non-numeric value
     * throws; otherwise the request's user; otherwise 0.
     */
    private static Long senderOf(MessageInfo message) {
        Object sender = message.getParams() == null ? null : message.getParams().get("senderId");
        if (sender != null) {
            return Long.valueOf(sender.toString());
        }
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getUserId() == null ? 0L : Long.valueOf(rc.getUserId());
    }
}
