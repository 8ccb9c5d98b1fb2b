/*
 * Carries one email as a serializable bean. The recipient and attachment lists start empty, so
 * their getters return lists that can be added to directly. A setter can still replace any of them
 * with null.
 */
package kd.bos.message.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一封邮件：标题、内容（contentMimeType 为 TEXT 时按纯文本）、收件/抄送/密送人与附件
 */
public class EmailInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String title;
    private String content;
    /**
     * A free-form String, not an enum. No value is checked here.
     */
    private String contentMimeType;
    /**
     * The three recipient lists are independent. Nothing here removes an address that appears in
     * more than one of them.
     */
    private List<String> receiver = new ArrayList<>();
    private List<String> copyReceiver = new ArrayList<>();
    private List<String> secretReceiver = new ArrayList<>();
    /**
     * Attachment bytes and names are kept in separate lists. Nothing in this class keeps their
     * sizes equal, so pairing them by index holds only if both are filled in step.
     */
    private List<byte[]> attachments = new ArrayList<>();
    private List<String> attachmentNames = new ArrayList<>();
    private boolean signleEmail;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getContentMimeType() { return contentMimeType; }
    public void setContentMimeType(String contentMimeType) { this.contentMimeType = contentMimeType; }
    public List<String> getReceiver() { return receiver; }
    public void setReceiver(List<String> receiver) { this.receiver = receiver; }
    public List<String> getCopyReceiver() { return copyReceiver; }
    public void setCopyReceiver(List<String> copyReceiver) { this.copyReceiver = copyReceiver; }
    public List<String> getSecretReceiver() { return secretReceiver; }
    public void setSecretReceiver(List<String> secretReceiver) { this.secretReceiver = secretReceiver; }
    public List<byte[]> getAttachments() { return attachments; }
    public void setAttachments(List<byte[]> attachments) { this.attachments = attachments; }
    public List<String> getAttachmentNames() { return attachmentNames; }
    public void setAttachmentNames(List<String> attachmentNames) { this.attachmentNames = attachmentNames; }
    /** 多个收件人时是否逐个单独发送 */
    public boolean isSignleEmail() { return signleEmail; }
    public void setSignleEmail(boolean signleEmail) { this.signleEmail = signleEmail; }
}
