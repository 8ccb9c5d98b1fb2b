/*
 * Holds one entry of an approval record as a plain serializable bean that implements
 * IApprovalRecordItem. Every getter and setter reads or writes its field directly, with no checks,
 * conversions or defaults beyond Java's own. Nothing here derives one field from another, so
 * related values such as the task, activity and process instance ids must be set together by
 * whoever fills the item.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.io.Serializable;
import java.util.List;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

/**
 * 审批记录中的一条：处理人、意见、结果、时间等，供审批记录展示。
 */
public class ApprovalRecordItem implements IApprovalRecordItem, Serializable {

    /**
     * Java serialization compares this value when it reads an item back, so a changed value makes
     * items serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The task, group and activity ids are held as strings, while userId, ownerId and procInstId
     * are Long and stay null until set.
     */
    private String taskId;
    private String groupId;
    private String activityId;
    private String activityName;
    private String subactivityname;
    private String source;
    /**
     * userId and ownerId are separate fields with separate setters; nothing here fills one from
     * the other.
     */
    private Long userId;
    private Long ownerId;
    private String ownerName;
    private String userStr;
    private String assignee;
    private String openId;
    private String commentId;
    private String message;
    private String decisionType;
    /**
     * The time is held twice, as text here and as a long in formatTime. The two are set
     * independently, and nothing keeps them consistent.
     */
    private String time;
    /**
     * A primitive long, so an item whose formatTime was never set reports 0.
     */
    private long formatTime;
    private String avatar;
    /**
     * coordinate and showTransferRecord are primitive booleans, so on an item that was never
     * filled in they read as false.
     */
    private boolean coordinate;
    private String result;
    private boolean showTransferRecord;
    private String state;
    private String type;
    /**
     * Kept by reference: setAttachments stores the caller's list and getAttachments returns that
     * same list, so a change made through either side shows in the item. The field stays null
     * until it is set.
     */
    private List<ApprovalAttachmentInfo> attachments;
    private String businessKey;
    private String entityNumber;
    private Long procInstId;
    private String links;
    private String coordInviteOpinion;
    private String terminalWay;

    public ApprovalRecordItem() {
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getSubactivityname() {
        return subactivityname;
    }

    public void setSubactivityname(String subactivityname) {
        this.subactivityname = subactivityname;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getUserStr() {
        return userStr;
    }

    public void setUserStr(String userStr) {
        this.userStr = userStr;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDecisionType() {
        return decisionType;
    }

    public void setDecisionType(String decisionType) {
        this.decisionType = decisionType;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Returns 0 when no value was set, which callers cannot tell apart from a real value of zero.
     */
    public long getFormatTime() {
        return formatTime;
    }

    public void setFormatTime(long formatTime) {
        this.formatTime = formatTime;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isCoordinate() {
        return coordinate;
    }

    public void setCoordinate(boolean coordinate) {
        this.coordinate = coordinate;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isShowTransferRecord() {
        return showTransferRecord;
    }

    public void setShowTransferRecord(boolean showTransferRecord) {
        this.showTransferRecord = showTransferRecord;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * May return null when no attachments were set, so callers should check before iterating.
     */
    public List<ApprovalAttachmentInfo> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<ApprovalAttachmentInfo> attachments) {
        this.attachments = attachments;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(Long procInstId) {
        this.procInstId = procInstId;
    }

    public String getLinks() {
        return links;
    }

    public void setLinks(String links) {
        this.links = links;
    }

    public String getCoordInviteOpinion() {
        return coordInviteOpinion;
    }

    public void setCoordInviteOpinion(String coordInviteOpinion) {
        this.coordInviteOpinion = coordInviteOpinion;
    }

    public String getTerminalWay() {
        return terminalWay;
    }

    public void setTerminalWay(String terminalWay) {
        this.terminalWay = terminalWay;
    }
}
