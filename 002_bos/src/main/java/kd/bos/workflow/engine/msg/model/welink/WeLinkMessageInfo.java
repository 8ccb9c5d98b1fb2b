/*
 * Carries the fields WeLinkServiceHandler fills for a public-account push: title, content,
 * recipient WeLink accounts, a message range, and an optional link with its type.
 */
package kd.bos.workflow.engine.msg.model.welink;

import java.io.Serializable;
import java.util.List;

/**
 * 一条 WeLink 公众号消息
 */
public class WeLinkMessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String title;
    private String content;
    private String url;
    /**
     * Set to "html" only together with url.
     */
    private String urlType;
    private String msgRange;
    private String ownerName;
    /**
     * Holds open ids, not user ids; the handler passes the list it got from openIds, and the
     * setter keeps that same reference.
     */
    private List<String> toUserIds;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getUrlType() { return urlType; }
    public void setUrlType(String urlType) { this.urlType = urlType; }
    public String getMsgRange() { return msgRange; }
    public void setMsgRange(String msgRange) { this.msgRange = msgRange; }
    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
    public List<String> getToUserIds() { return toUserIds; }
    public void setToUserIds(List<String> toUserIds) { this.toUserIds = toUserIds; }
}
