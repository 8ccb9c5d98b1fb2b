package kd.bos.workflow.engine.msg.model.yzj;

import java.io.Serializable;

/**
 * 云之家待办在一个接收人上的状态与推送参数（轻应用、生成/处理/核对地址）
 */
public class YzjToDoProperty implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Primitive long, so an unset id reads as 0 rather than null.
     */
    private long id;
    /**
     * A String here, unlike the Long user id of MessageUser.
     */
    private String userid;
    private String userName;
    private String openId;
    private String taskId;
    private String procinstid;
    private String type;
    private String eid;
    /**
     * The secret sendHttpRequest uses for the token when type is not "yunzhijia"; appSecret is
     * used when it is.
     */
    private String ecoSecret;
    private String appId;
    private String appSecret;
    /**
     * Token address, called before every request that sendHttpRequest makes.
     */
    private String authUrl;
    /**
     * createUrl serves CREATE, checkUrl serves CHECK, and handleUrl serves every other state.
     */
    private String createUrl;
    private String checkUrl;
    private String handleUrl;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getUserid() { return userid; }
    public void setUserid(String userid) { this.userid = userid; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getOpenId() { return openId; }
    public void setOpenId(String openId) { this.openId = openId; }
    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public String getProcinstid() { return procinstid; }
    public void setProcinstid(String procinstid) { this.procinstid = procinstid; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getEid() { return eid; }
    public void setEid(String eid) { this.eid = eid; }
    public String getEcoSecret() { return ecoSecret; }
    public void setEcoSecret(String ecoSecret) { this.ecoSecret = ecoSecret; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getAppSecret() { return appSecret; }
    public void setAppSecret(String appSecret) { this.appSecret = appSecret; }
    public String getAuthUrl() { return authUrl; }
    public void setAuthUrl(String authUrl) { this.authUrl = authUrl; }
    public String getCreateUrl() { return createUrl; }
    public void setCreateUrl(String createUrl) { this.createUrl = createUrl; }
    public String getCheckUrl() { return checkUrl; }
    public void setCheckUrl(String checkUrl) { this.checkUrl = checkUrl; }
    public String getHandleUrl() { return handleUrl; }
    public void setHandleUrl(String handleUrl) { this.handleUrl = handleUrl; }
}
