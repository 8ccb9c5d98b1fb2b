// Stand-in for the host platform: parameters of a person look-up.
package kd.bos.permission.model;

import java.util.ArrayList;
import java.util.List;

public class PersonQueryParam {
    private long orgId;
    private long userId;
    private PersonQueryType queryType;
    private boolean querySuperior;
    private String errorMsg;
    private List<Long> breakUserIds = new ArrayList<>();

    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public PersonQueryType getQueryType() { return queryType; }
    public void setQueryType(PersonQueryType queryType) { this.queryType = queryType; }
    public boolean isQuerySuperior() { return querySuperior; }
    public void setQuerySuperior(boolean querySuperior) { this.querySuperior = querySuperior; }
    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
    public List<Long> getBreakUserIds() { return breakUserIds; }
    public void setBreakUserIds(List<Long> breakUserIds) { this.breakUserIds = breakUserIds; }
}
