/*
 * Holds one message as the channel handlers read it. It has a plain title and content, a mobile
 * URL, recipient user ids and parameters. Beside these sit a localized title, content and tag,
 * template and sending details, and an attachment. The localized setters accept any ILocaleString
 * and store a LocaleString through toLocale. copy gives each duplicate its own recipient list and
 * parameter map, so a caller can change those on a duplicate without touching the original.
 */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 消息中心的一条消息：收件人、渠道（notifyType，逗号分隔）、多语言标题/内容及跳转地址
 */
public class MessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * This is a primitive long, so it reads 0 when never set, while id reads null.
     */
    private long channelMsgId;
    private String title;
    private String content;
    private String contentUrl;
    private String mobContentUrl;
    private String type;
    private String tag;
    private String notifyType;
    private String entityNumber;
    private Long bizDataId;
    private String bizType;
    /**
     * Starts as an empty list, but setUserIds accepts null, and copy then keeps the null.
     */
    private List<Long> userIds = new ArrayList<>();
    /**
     * Starts empty. setParams may set it to null, which putParam replaces with a new map and copy
     * keeps as null.
     */
    private Map<String, Object> params = new HashMap<>();
    private LocaleString messageTitle;
    private LocaleString messageContent;
    private LocaleString messageTag;
    private String pubaccNumber;
    private String tplScene;
    private String templateNumber;
    private String source;
    private String operation;
    private String messageType;
    private String sendEvt;
    private Date sendTime;
    private boolean notify;
    private boolean toAll;
    private MessageAttachment attachment;

    /** 复制一份消息：收件人和参数为新的集合，其余字段共用 */
    public Object copy() {
        MessageInfo m = new MessageInfo();
        m.id = id; m.channelMsgId = channelMsgId; m.title = title; m.content = content;
        m.contentUrl = contentUrl; m.mobContentUrl = mobContentUrl; m.type = type; m.tag = tag;
        m.notifyType = notifyType; m.entityNumber = entityNumber; m.bizDataId = bizDataId; m.bizType = bizType;
        // Null stays null rather than becoming an empty list.
        m.userIds = userIds == null ? null : new ArrayList<>(userIds);
        m.params = params == null ? null : new HashMap<>(params);
        m.messageTitle = messageTitle; m.messageContent = messageContent; m.messageTag = messageTag;
        m.pubaccNumber = pubaccNumber; m.tplScene = tplScene; m.templateNumber = templateNumber; m.source = source;
        m.operation = operation; m.messageType = messageType; m.sendEvt = sendEvt; m.sendTime = sendTime;
        m.notify = notify; m.toAll = toAll; m.attachment = attachment;
        return m;
    }

    /**
     * Creates the map on first use when params was set to null, so a put never fails on a null
     * map.
     */
    public void putParam(String key, Object value) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put(key, value);
    }

    /**
     * Null and LocaleString values pass through unchanged; any other ILocaleString is rebuilt with
     * LocaleString.fromMap. It is package-private and used by the three localized setters.
     */
    static LocaleString toLocale(ILocaleString v) {
        return v == null || v instanceof LocaleString ? (LocaleString) v : LocaleString.fromMap(v);
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public long getChannelMsgId() { return channelMsgId; }
    public void setChannelMsgId(long channelMsgId) { this.channelMsgId = channelMsgId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getContentUrl() { return contentUrl; }
    public void setContentUrl(String contentUrl) { this.contentUrl = contentUrl; }
    /**
     * The DingTalk and WeLink handlers decide from this value, when it is not blank, whether the
     * message carries a link.
     */
    public String getMobContentUrl() { return mobContentUrl; }
    public void setMobContentUrl(String mobContentUrl) { this.mobContentUrl = mobContentUrl; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public String getNotifyType() { return notifyType; }
    public void setNotifyType(String notifyType) { this.notifyType = notifyType; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public Long getBizDataId() { return bizDataId; }
    public void setBizDataId(Long bizDataId) { this.bizDataId = bizDataId; }
    public String getBizType() { return bizType; }
    public void setBizType(String bizType) { this.bizType = bizType; }
    /**
     * The DingTalk and WeLink handlers turn these ids into channel accounts and throw when none
     * resolve.
     */
    public List<Long> getUserIds() { return userIds; }
    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
    public LocaleString getMessageTitle() { return messageTitle; }
    /**
     * Stores the converted value, so getMessageTitle returns a LocaleString even when another
     * ILocaleString class was passed in.
     */
    public void setMessageTitle(ILocaleString messageTitle) { this.messageTitle = toLocale(messageTitle); }
    public LocaleString getMessageContent() { return messageContent; }
    public void setMessageContent(ILocaleString messageContent) { this.messageContent = toLocale(messageContent); }
    public LocaleString getMessageTag() { return messageTag; }
    public void setMessageTag(ILocaleString messageTag) { this.messageTag = toLocale(messageTag); }
    public String getPubaccNumber() { return pubaccNumber; }
    public void setPubaccNumber(String pubaccNumber) { this.pubaccNumber = pubaccNumber; }
    public String getTplScene() { return tplScene; }
    public void setTplScene(String tplScene) { this.tplScene = tplScene; }
    public String getTemplateNumber() { return templateNumber; }
    public void setTemplateNumber(String templateNumber) { this.templateNumber = templateNumber; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public String getMessageType() { return messageType; }
    public void setMessageType(String messageType) { this.messageType = messageType; }
    public String getSendEvt() { return sendEvt; }
    public void setSendEvt(String sendEvt) { this.sendEvt = sendEvt; }
    public Date getSendTime() { return sendTime; }
    public void setSendTime(Date sendTime) { this.sendTime = sendTime; }
    public boolean isNotify() { return notify; }
    public void setNotify(boolean notify) { this.notify = notify; }
    public boolean isToAll() { return toAll; }
    public void setToAll(boolean toAll) { this.toAll = toAll; }
    public MessageAttachment getAttachment() { return attachment; }
    public void setAttachment(MessageAttachment attachment) { this.attachment = attachment; }

    @Override
    public String toString() {
        // Prints notifyType under the label channels and leaves out the content, parameters and
        // localized fields.
        return String.format("MessageInfo[id=%s, type=%s, channels=%s, users=%s, title=%s]", id, type, notifyType, userIds, title);
    }
}
