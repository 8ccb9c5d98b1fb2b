// Stand-in for the host platform: one operation log entry.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {
    private Long userID;
    private String bizAppID;
    private String bizObjID;
    private long orgID;
    private Date opTime;
    private String clientType;
    private String clientIP;
    private String opName;
    private String opDescription;

    public void setUserID(Long userID) { this.userID = userID; }
    public void setBizAppID(String bizAppID) { this.bizAppID = bizAppID; }
    public void setBizObjID(String bizObjID) { this.bizObjID = bizObjID; }
    public void setOrgID(long orgID) { this.orgID = orgID; }
    public void setOpTime(Date opTime) { this.opTime = opTime; }
    public void setClientType(String clientType) { this.clientType = clientType; }
    public void setClientIP(String clientIP) { this.clientIP = clientIP; }
    public void setOpName(String opName) { this.opName = opName; }
    public void setOpDescription(String opDescription) { this.opDescription = opDescription; }

    @Override
    public String toString() {
        return String.format("[%s] user %s org %s app %s form %s %s: %s (%s %s)", opTime, userID, orgID, bizAppID, bizObjID,
            opName, opDescription, clientType, clientIP);
    }
}
