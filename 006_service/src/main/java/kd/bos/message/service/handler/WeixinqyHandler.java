/*
 * A pass-through: the message info goes unchanged to the platform helper, whose result map is
 * returned directly.
 */
package kd.bos.message.service.handler;

import java.util.Map;

import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.servicehelper.message.MessageServiceHelper;

/**
 * 企业微信待办/消息状态的更新：经平台的企业微信消息网关发出，返回网关的结果（result/description）
 */
public class WeixinqyHandler {

    public static Map<String, Object> dealTodo(WeixinqyMessageInfo messageInfo) {
        return MessageServiceHelper.sendWeixinqyMessage(messageInfo);
    }
}
