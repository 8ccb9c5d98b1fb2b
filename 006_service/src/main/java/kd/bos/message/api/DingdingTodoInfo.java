/*
 * Carries one DingTalk to-do together with the approval template and process instance it belongs
 * to. It is a plain serializable bean with no validation. Fields are null or false until set, and
 * no field is derived from another.
 */
package kd.bos.message.api;

import java.io.Serializable;

/**
 * 一条钉钉待办：所属钉钉审批模板与审批实例、待办及实例的链接
 */
public class DingdingTodoInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String title;
    private String content;
    /**
     * A single recipient, unlike DingdingMessageInfo, which holds userIds.
     */
    private String userId;
    private String originatorUserId;
    private String todoUrl;
    private String instanceUrl;
    private String processInstanceId;
    /**
     * These fields describe the approval template. hasDingTpl is a separate flag and is not
     * computed from them.
     */
    private String tplProcessCode;
    private String tplName;
    private String tplDescription;
    private boolean hasDingTpl;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getOriginatorUserId() { return originatorUserId; }
    public void setOriginatorUserId(String originatorUserId) { this.originatorUserId = originatorUserId; }
    public String getTodoUrl() { return todoUrl; }
    public void setTodoUrl(String todoUrl) { this.todoUrl = todoUrl; }
    public String getInstanceUrl() { return instanceUrl; }
    public void setInstanceUrl(String instanceUrl) { this.instanceUrl = instanceUrl; }
    public String getProcessInstanceId() { return processInstanceId; }
    public void setProcessInstanceId(String processInstanceId) { this.processInstanceId = processInstanceId; }
    public String getTplProcessCode() { return tplProcessCode; }
    public void setTplProcessCode(String tplProcessCode) { this.tplProcessCode = tplProcessCode; }
    public String getTplName() { return tplName; }
    public void setTplName(String tplName) { this.tplName = tplName; }
    public String getTplDescription() { return tplDescription; }
    public void setTplDescription(String tplDescription) { this.tplDescription = tplDescription; }
    public boolean isHasDingTpl() { return hasDingTpl; }
    public void setHasDingTpl(boolean hasDingTpl) { this.hasDingTpl = hasDingTpl; }
}
