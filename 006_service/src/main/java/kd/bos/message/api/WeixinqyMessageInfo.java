/*
 * Carries one WeCom message or to-do as a serializable bean, with no validation.
 */
package kd.bos.message.api;

import java.io.Serializable;
import java.util.Map;

/**
 * 一条企业微信消息/待办：msgType 为 todo 或 common，userIds 为接收人在企业微信的 openid
 */
public class WeixinqyMessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Boxed, so an unset id is null rather than 0.
     */
    private Long msgId;
    private String msgType;
    private String userIds;
    private String title;
    private String content;
    private String msgUrl;
    private boolean linkMsg;
    /**
     * A separate flag. Nothing here clears userIds when it is set.
     */
    private boolean toAlluser;
    /**
     * For Java serialization to succeed, every value put into this map must itself be
     * serializable.
     */
    private Map<String, Object> params;

    public Long getMsgId() { return msgId; }
    public void setMsgId(Long msgId) { this.msgId = msgId; }
    public String getMsgType() { return msgType; }
    public void setMsgType(String msgType) { this.msgType = msgType; }
    public String getUserIds() { return userIds; }
    public void setUserIds(String userIds) { this.userIds = userIds; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getMsgUrl() { return msgUrl; }
    public void setMsgUrl(String msgUrl) { this.msgUrl = msgUrl; }
    public boolean isLinkMsg() { return linkMsg; }
    public void setLinkMsg(boolean linkMsg) { this.linkMsg = linkMsg; }
    public boolean isToAlluser() { return toAlluser; }
    public void setToAlluser(boolean toAlluser) { this.toAlluser = toAlluser; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
}
