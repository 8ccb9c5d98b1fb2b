/*
 * Keeps one send-log row per channel message in wf_msg_failmessage, keyed by the channel message
 * id, and lets failed ones be queued again. updateFailMessage deletes, creates or refreshes the
 * row from a workflow MessageInfo, copying its display fields and serializing the whole message to
 * JSON in msginfo. batchResendFailMessage later turns that JSON back into a MessageInfo and
 * publishes it to the message center queue. getFailMessageById returns the same columns as a map,
 * since FIELDS drives both the loads and that map.
 */
package kd.bos.message.service.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 渠道消息的发送日志（wf_msg_failmessage，一条渠道消息一行，id 即渠道消息 id）：记录成败与失败原因，可手动重发
 */
public class FailMessageUtil {
    private static final String FAILMESSAGE = "wf_msg_failmessage";
    private static final String FIELDS = "id,channel,title,content,msgurl,receiver,type,tplscene,tag,entityname,sendername,createdate,"
        + "modifydate,state,failreason,retrysize,config,tpl,toall,msginfo";
    private static final String CENTER_QUEUE = "kd.bos.workflow.message.center_queue";

    /**
     * 记下渠道消息的发送结果。removeLog 为 TRUE 时（发送成功且渠道不记日志）删去该消息的日志；
     * 否则 errorInfo 为空记为成功，不为空记为失败并累计失败次数。返回的 retrysize 为累计失败次数。
     */
    public static Map<String, Object> updateFailMessage(MessageInfo message, Boolean removeLog, String errorInfo) {
        Map<String, Object> ret = new HashMap<>();
        // The channel message id is both the row id and the lookup key, so repeated sends of one
        // message update the same row.
        long id = message.getChannelMsgId();
        DynamicObject log = BusinessDataServiceHelper.loadSingle(FAILMESSAGE, FIELDS, new QFilter[]{new QFilter("id", "=", id)});
        if (Boolean.TRUE.equals(removeLog)) {
            if (log != null) {
                DeleteServiceHelper.delete(FAILMESSAGE, new QFilter[]{new QFilter("id", "=", id)});
            }
            // Nothing is saved on removal; the caller gets retrysize 0.
            ret.put("retrysize", 0);
            return ret;
        }
        Date now = new Date();
        if (log == null) {
            log = BusinessDataServiceHelper.newDynamicObject(FAILMESSAGE);
            log.set("id", id);
            log.set("createdate", now);
            // A new row starts at zero failures; createdate is set only here, so it keeps the time
            // of the first attempt.
            log.set("retrysize", 0);
        }
        log.set("channel", message.getNotifyType());
        // The plain title wins; otherwise the locale value of the multilingual title, else null.
        // Content below follows the same order.
        log.set("title", message.getTitle() != null ? message.getTitle()
            : message.getMessageTitle() == null ? null : message.getMessageTitle().getLocaleValue());
        log.set("content", message.getContent() != null ? message.getContent()
            : message.getMessageContent() == null ? null : message.getMessageContent().getLocaleValue());
        log.set("msgurl", message.getContentUrl());
        log.set("receiver", message.getUserIds() == null ? null : message.getUserIds().toString());
        log.set("type", message.getType());
        log.set("tplscene", message.getTplScene());
        log.set("tag", message.getTag());
        log.set("entityname", message.getEntityNumber());
        log.set("tpl", message.getTemplateNumber());
        log.set("toall", message.isToAll());
        log.set("config", SerializationUtils.toJsonString(message.getParams()));
        // This full JSON is what a resend publishes, so it is rewritten on every attempt.
        log.set("msginfo", SerializationUtils.toJsonString(message));
        log.set("modifydate", now);
        // Example: a row at retrysize 2 that fails again is saved and returned as 3; a success
        // leaves 2 and returns 2, as the count is not reset.
        int retries = log.getInt("retrysize");
        if (errorInfo == null) {
            log.set("state", "success");
            log.set("failreason", null);
        } else {
            retries++;
            log.set("state", "fail");
            log.set("failreason", errorInfo);
            log.set("retrysize", retries);
        }
        // Inserts the new row or updates the loaded one.
        SaveServiceHelper.save(new DynamicObject[]{log});
        ret.put("retrysize", retries);
        return ret;
    }

    /** 一条发送日志的内容（字段名即页面字段名） */
    public static Map<String, Object> getFailMessageById(Long id) {
        Map<String, Object> ret = new HashMap<>();
        DynamicObject log = BusinessDataServiceHelper.loadSingle(FAILMESSAGE, FIELDS, new QFilter[]{new QFilter("id", "=", id)});
        if (log == null) {
            // An unknown id gives an empty map, not null.
            return ret;
        }
        for (String f : FIELDS.split(",")) {
            ret.put(f, log.get(f));
        }
        return ret;
    }

    /** 把失败的渠道消息重新放入消息中心队列；返回重新放入了的日志 id（channel 非空时只重发该渠道的） */
    public static List<Long> batchResendFailMessage(List<Long> ids, String channel) {
        List<Long> resent = new ArrayList<>();
        // Only the columns the filter and resend need are loaded; ids with no row are simply
        // absent from the result.
        DynamicObject[] logs = BusinessDataServiceHelper.load(FAILMESSAGE, "id,channel,state,msginfo", new QFilter[]{new QFilter("id", "in", ids)});
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("workflow", CENTER_QUEUE);
        try {
            for (DynamicObject log : logs) {
                // Skips rows already sent and rows with no stored message, as well as rows of
                // other channels when a channel is given.
                if ("success".equalsIgnoreCase(log.getString("state")) || log.getString("msginfo") == null
                        || (channel != null && !channel.equals(log.getString("channel")))) {
                    continue;
                }
                MessageInfo message = SerializationUtils.fromJsonString(log.getString("msginfo"), MessageInfo.class);
                publisher.publish(message);
                // The row itself is not changed here, so it stays failed until updateFailMessage
                // records the next result.
                resent.add((Long) log.getPkValue());
            }
        } finally {
            // Closed in finally so a failed parse or publish does not leave the publisher open;
            // the exception then propagates and no list is returned.
            publisher.close();
        }
        return resent;
    }
}
