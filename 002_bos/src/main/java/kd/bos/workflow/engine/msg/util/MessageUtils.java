/*
 * Helpers for workflow message delivery: wrapResult builds the uniform result map a push returns,
 * getPhonesEmailAddressByParams finds SMS or email recipients from user ids or from explicit
 * parameters, wrapMessageContent appends a business link to each localized message body,
 * isBlankMessage screens a batch for empty content, and getSingture reads a per-language SMS
 * signature from the cached SMS channel configuration. The methods share no state beyond the
 * logger.
 */
package kd.bos.workflow.engine.msg.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

public class MessageUtils {
    private static Log logger = LogFactory.getLog(MessageUtils.class);
    private static final String DEFAULTSMSCODE = "10725";

    /**
     * Only the exact string "success" counts as success, giving result TRUE and code "0"; anything
     * else, including null, gives FALSE and code "400". In both cases the raw description is
     * appended to the localized success or failure prefix, so "success" itself ends up in the
     * message text.
     */
    public static Map<String, Object> wrapResult(String description, Object data) {
        Map<String, Object> sendResult = new HashMap();
        if ("success".equals(description)) {
            sendResult.put("result", Boolean.TRUE);
            sendResult.put("code", "0");
            sendResult.put("description", ResManager.loadKDString("推送成功", "MessageUtils_0", "bos-wf-engine", new Object[0]) + description);
            sendResult.put("data", data);
        } else {
            sendResult.put("result", Boolean.FALSE);
            sendResult.put("code", "400");
            sendResult.put("description", ResManager.loadKDString("推送失败", "MessageUtils_1", "bos-wf-engine", new Object[0]) + description);
            sendResult.put("data", data);
        }

        logger.info("MessageUtils--result: " + description);
        return sendResult;
    }

    public static List<String> getPhonesEmailAddressByParams(ToDoInfo todoInfo, MessageInfo messageInfo, String type) {
        List<String> resultInfo = new ArrayList();
        List<Long> userIds = todoInfo != null ? todoInfo.getUserIds() : messageInfo.getUserIds();
        if (userIds != null && userIds.size() != 0) {
            // Only enabled users are returned, so a disabled or unknown id yields no address and
            // the result can be shorter than userIds; blank phone or email values are skipped as
            // well.
            QFilter f1 = new QFilter("enable", "=", '1');
            QFilter f2 = new QFilter("id", "in", userIds);
            List<DynamicObject> users = QueryServiceHelper.query("bos_user", "id, phone, email", new QFilter[]{f1, f2});

            for (DynamicObject user : users) {
                if ("sms".equals(type)) {
                    Object phone = user.get("phone");
                    if (StringUtils.isNotBlank(phone)) {
                        resultInfo.add(phone.toString());
                    }
                } else if ("email".equals(type)) {
                    Object email = user.get("email");
                    if (StringUtils.isNotBlank(email)) {
                        resultInfo.add(email.toString());
                    }
                }
            }
        } else {
            // Without user ids the addresses come straight from the params map, so the returned
            // list is whatever is stored under "phone" or "email" and is null when that key is
            // absent; any other type keeps the empty list.
            Map<String, Object> param = todoInfo != null ? todoInfo.getParams() : messageInfo.getParams();
            if ("sms".equals(type)) {
                resultInfo = (List)param.get("phone");
            } else if ("email".equals(type)) {
                resultInfo = (List)param.get("email");
            }
        }

        return resultInfo;
    }

    public static void wrapMessageContent(MessageInfo message, String type) {
        String mobContentUrl = message.getMobContentUrl();
        String content = message.getContent();
        if (StringUtils.isNotBlank(mobContentUrl) && !content.contains("http://") && !content.contains("https://")) {
            ILocaleString tips = WfUtils.getPromptWordLocaleString("业务链接：", "MessageUtils_2", "bos-wf-engine");
            String lineBreak = type.equalsIgnoreCase("email") ? "<br/>" : "\r\n";
            String bizLink = ResManager.loadKDString("业务链接", "MessageUtils_2", "bos-wf-engine", new Object[0]);
            String hrefContent = type.equalsIgnoreCase("email") ? "<a href=\"" + message.getMobContentUrl() + "\">" + bizLink + "</a>" : message.getMobContentUrl();
            // Each non-blank translation is rewritten through setItem and the result is set back
            // on the message; blank translations are left unchanged.
            ILocaleString messageContent = message.getMessageContent();
            if (WfUtils.isNotEmpty(messageContent)) {
                for (Map.Entry<String, String> entry : messageContent.entrySet()) {
                    if (StringUtils.isNotBlank(entry.getValue())) {
                        String k = entry.getKey();
                        StringBuilder mc = new StringBuilder(entry.getValue());
                        mc.append(lineBreak);
                        mc.append(type.equalsIgnoreCase("email") ? "" : tips.getItem(k));
                        mc.append(hrefContent);
                        messageContent.setItem(k, mc.toString());
                    }
                }

                message.setMessageContent(messageContent);
            }
        }

    }

    /**
     * Returns true for a null or empty list and as soon as any message has blank content, so a
     * batch passes only when every message has text.
     */
    public static final boolean isBlankMessage(List<MessageInfo> messages) {
        if (messages != null && !messages.isEmpty()) {
            for(int i = 0; i < messages.size(); ++i) {
                MessageInfo message = messages.get(i);
                if (StringUtils.isBlank(message.getContent())) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * The signature is looked up only when the SMS channel's smscode equals DEFAULTSMSCODE
     * ignoring case and its mobileappconfig JSON is non-blank; that JSON's "signature" field is
     * parsed as a map keyed by language, and a missing or blank entry for lang gives "".
     */
    public static String getSingture(String lang) {
        MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel("sms");
        String singture = "";
        if (DEFAULTSMSCODE.equalsIgnoreCase(msgChannelInfo.getSmscode()) && StringUtils.isNotBlank(msgChannelInfo.getMobileappconfig())) {
            JSONObject mobilAppConfig = JSONObject.parseObject(msgChannelInfo.getMobileappconfig());
            Map<String, Object> signatureMap = SerializationUtils.fromJsonString(mobilAppConfig.getString("signature"), Map.class);
            Object singtureStr = signatureMap.get(lang);
            singture = StringUtils.isNotBlank(singtureStr) ? singtureStr.toString() : "";
        }

        return singture;
    }
}
