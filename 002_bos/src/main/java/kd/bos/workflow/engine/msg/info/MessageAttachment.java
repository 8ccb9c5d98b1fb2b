/*
 * Holds attachment file names and byte contents in two parallel lists.
 */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息附件：附件名称与内容按下标一一对应
 */
public class MessageAttachment implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<String> attachmentNames = new ArrayList<>();
    /**
     * Both lists start empty, and the setters replace either list without comparing its length
     * with the other's, so callers must keep the pairing.
     */
    private List<byte[]> attachments = new ArrayList<>();

    public List<String> getAttachmentNames() {
        return attachmentNames;
    }

    public void setAttachmentNames(List<String> attachmentNames) {
        this.attachmentNames = attachmentNames;
    }

    public List<byte[]> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<byte[]> attachments) {
        this.attachments = attachments;
    }
}
