/*
 * Carries one DingTalk work notice as a serializable bean. It does no checks, so every field is
 * null or false until it is set.
 */
package kd.bos.message.api;

import java.io.Serializable;

/**
 * 一条钉钉工作通知：链接消息时带 msgUrl，openInDing 决定在钉钉内打开
 */
public class DingdingMessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String title;
    private String content;
    /**
     * Recipients are held in a single String, not a list. Any separator format is decided outside
     * this class.
     */
    private String userIds;
    private String msgUrl;
    private boolean linkMsg;
    private boolean openInDing;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getUserIds() { return userIds; }
    public void setUserIds(String userIds) { this.userIds = userIds; }
    public String getMsgUrl() { return msgUrl; }
    public void setMsgUrl(String msgUrl) { this.msgUrl = msgUrl; }
    public boolean isLinkMsg() { return linkMsg; }
    public void setLinkMsg(boolean linkMsg) { this.linkMsg = linkMsg; }
    public boolean isOpenInDing() { return openInDing; }
    public void setOpenInDing(boolean openInDing) { this.openInDing = openInDing; }
}
