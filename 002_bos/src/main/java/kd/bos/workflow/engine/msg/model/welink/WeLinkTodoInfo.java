package kd.bos.workflow.engine.msg.model.welink;

import java.io.Serializable;

/**
 * 一条 WeLink 待办
 */
public class WeLinkTodoInfo implements Serializable {
    /**
     * Fixed serialization version; the serialized form is the ten String fields below.
     */
    private static final long serialVersionUID = 1L;
    private String taskId;
    private String title;
    private String taskDesc;
    private String taskUrl;
    /**
     * Takes any string; the actions WeLinkTodoType offers read "create", "deal" and "delete" from
     * getNumber.
     */
    private String todoType;
    private String userId;
    private String appName;
    /**
     * Applicant's id, a separate field from userId; this class never relates the two.
     */
    private String applicantUserId;
    private String applicantUserNameCn;
    private String applicantUserNameEn;

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getTaskDesc() { return taskDesc; }
    public void setTaskDesc(String taskDesc) { this.taskDesc = taskDesc; }
    public String getTaskUrl() { return taskUrl; }
    public void setTaskUrl(String taskUrl) { this.taskUrl = taskUrl; }
    public String getTodoType() { return todoType; }
    public void setTodoType(String todoType) { this.todoType = todoType; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getApplicantUserId() { return applicantUserId; }
    public void setApplicantUserId(String applicantUserId) { this.applicantUserId = applicantUserId; }
    public String getApplicantUserNameCn() { return applicantUserNameCn; }
    public void setApplicantUserNameCn(String applicantUserNameCn) { this.applicantUserNameCn = applicantUserNameCn; }
    public String getApplicantUserNameEn() { return applicantUserNameEn; }
    public void setApplicantUserNameEn(String applicantUserNameEn) { this.applicantUserNameEn = applicantUserNameEn; }
}
