// Stand-in for the host platform: who is calling (user, tenant, account, language), set by the start.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {
    private static volatile RequestContext global = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId = "0";
    private String userName = "";
    private String userOpenId = "";
    private String tenantId = "";
    private String accountId = "";
    private long orgId;
    private Lang lang = Lang.zh_CN;
    private String traceId = UUID.randomUUID().toString();
    private String client = "web";
    private String loginIP = "";

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        return rc != null ? rc : global;
    }

    /** Sets the context for every thread that has none of its own. */
    public static void setGlobal(RequestContext rc) {
        global = rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        try {
            return Long.parseLong(userId);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserOpenId() {
        return userOpenId;
    }

    public void setUserOpenId(String userOpenId) {
        this.userOpenId = userOpenId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang == null ? Lang.zh_CN : lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }
}
