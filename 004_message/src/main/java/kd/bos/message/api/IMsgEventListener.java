/*
 * Defines what a message business plugin must provide: a calculated title and content. By default
 * a plugin lets every message be sent and does nothing on the success or failure callbacks.
 */
package kd.bos.message.api;

import java.util.Map;

/**
 * 消息业务插件：计算消息内容，并可干预发送、订阅发送结果（方法名即消息事件的编码）
 */
public interface IMsgEventListener {

    /** 返回 messageTitle/messageContent（多语言）替换模板的标题与内容 */
    Map<String, Object> calculateMessageContent(Map<String, Object> param);

    /** 返回 false 时不发送；缺省发送 */
    default boolean bizInterveneSendMsg(Map<String, Object> param) {
        return true;
    }

    default void successOfSendMsg(Long msgId, Map<String, Object> param) {
    }

    default void failOfSendMsg(Long msgId, Map<String, Object> param) {
    }
}
