// Stand-in for the host platform: a scheduler message; its body carries the job under "job".
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

public class MessageInfo {
    private String title;
    private String taskId;
    private MessageType messageType;
    private String tenantId;
    private String accountId;
    private Map<String, Object> body = new HashMap<>();

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public MessageType getMessageType() { return messageType; }
    public void setMessageType(MessageType messageType) { this.messageType = messageType; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public Map<String, Object> getBody() { return body; }
    public void setBody(Map<String, Object> body) { this.body = body; }

    public JobInfo fetchJobInfo() {
        Object job = body == null ? null : body.get("job");
        return job instanceof JobInfo ? (JobInfo) job : null;
    }
}
