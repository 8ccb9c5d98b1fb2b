/*
 * Serializable recipient record that pairs a platform user id with an openid, name and eid;
 * YunzhijiaCommonUtil groups these by eid and leaves out any whose openid is null or empty.
 */
package kd.bos.workflow.engine.msg.model.yzj;

import java.io.Serializable;

/**
 * 消息接收人：用户、其在第三方应用中的 openid、名称与所属工作圈（eid）
 */
public class MessageUser implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long userId;
    private String openId;
    private String userName;
    private String eid;

    public MessageUser() {
    }

    /**
     * Stores the four values as given, with no checks; a user with a null eid is later grouped
     * with users whose eid is empty.
     */
    public MessageUser(Long userId, String openId, String userName, String eid) {
        this.userId = userId;
        this.openId = openId;
        this.userName = userName;
        this.eid = eid;
    }

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getOpenId() { return openId; }
    public void setOpenId(String openId) { this.openId = openId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getEid() { return eid; }
    public void setEid(String eid) { this.eid = eid; }
}
