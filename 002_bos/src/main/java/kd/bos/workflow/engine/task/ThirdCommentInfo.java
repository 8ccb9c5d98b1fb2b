/*
 * Holds one external approval comment as a plain serializable bean. Each getter and setter stores
 * or returns its field unchanged, with no validation and no defaults, so every field is null until
 * it is set.
 */
package kd.bos.workflow.engine.task;

import java.io.Serializable;
import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * An approval comment from another system on a task: who gave it, the decision and the message.
 */
public class ThirdCommentInfo implements Serializable {

    /**
     * A fixed serialVersionUID lets serialized instances be read back after compatible changes to
     * the class; changing it makes older serialized forms fail to load.
     */
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long taskId;
    private Long processInstanceId;
    private String businessKey;
    private Long userId;
    /**
     * The user name, the decision name and the message are ILocaleString values that can carry
     * text in several languages. The decision type next to them is a plain String code.
     */
    private ILocaleString userName;
    private String decisionType;
    private ILocaleString decisionName;
    private ILocaleString message;
    /**
     * The time is a mutable java.util.Date held by reference. setTime and getTime share the
     * caller's object, so a later change to that Date also changes this comment.
     */
    private Date time;
    /**
     * The source is a free String; nothing in this class limits the values it may take.
     */
    private String source;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public ILocaleString getUserName() {
        return userName;
    }

    public void setUserName(ILocaleString userName) {
        this.userName = userName;
    }

    public String getDecisionType() {
        return decisionType;
    }

    public void setDecisionType(String decisionType) {
        this.decisionType = decisionType;
    }

    public ILocaleString getDecisionName() {
        return decisionName;
    }

    public void setDecisionName(ILocaleString decisionName) {
        this.decisionName = decisionName;
    }

    public ILocaleString getMessage() {
        return message;
    }

    public void setMessage(ILocaleString message) {
        this.message = message;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
