/*
 * Holds one channel's settings copied out of a queried row, so the cache stores plain serializable
 * values rather than the row. Only from sets the fields and there are no setters, so an instance
 * built by from is not changed afterwards. Booleans are taken through the row's getBoolean, and
 * every other field is kept as the text read.
 */
package kd.bos.message.channel.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 消息渠道配置（实体 msg_channel 的一行）
 */
public class MsgChannelInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Copied from the row's number column. MsgServiceCache uses this same code as its map key.
     */
    private String serviceKey;
    private String name;
    private String category;
    private String mobileapp;
    private String serviceclass;
    /**
     * The enable column is selected by the cache query but not copied here. The rows that reach
     * this class from the cache are already filtered to enabled.
     */
    private boolean logenable;
    private String smtphost;
    /**
     * The SMTP port stays a String as read and is not parsed into a number here.
     */
    private String smtpport;
    private String username;
    private String password;
    private String fromaccount;
    private String fromusername;
    private boolean tls;
    private String domain;
    private String smsapiurl;
    private String smscode;
    private String clientid;
    private String clientsecret;
    private String mobileappconfig;
    private String config;
    private String corpid;
    private String agentid;
    private String appkey;
    private String appsecret;

    /**
     * Reads each field by the same name that MsgServiceCache lists in CHANNEL_FIELDS. A new field
     * has to be added to that list and read here, or the query will not supply it.
     */
    public static MsgChannelInfo from(DynamicObject row) {
        MsgChannelInfo c = new MsgChannelInfo();
        c.serviceKey = row.getString("number");
        c.name = row.getString("name");
        c.category = row.getString("category");
        c.mobileapp = row.getString("mobileapp");
        c.serviceclass = row.getString("serviceclass");
        c.logenable = row.getBoolean("logenable");
        c.smtphost = row.getString("smtphost");
        c.smtpport = row.getString("smtpport");
        c.username = row.getString("username");
        c.password = row.getString("password");
        c.fromaccount = row.getString("fromaccount");
        c.fromusername = row.getString("fromusername");
        c.tls = row.getBoolean("tls");
        c.domain = row.getString("domain");
        c.smsapiurl = row.getString("smsapiurl");
        c.smscode = row.getString("smscode");
        c.clientid = row.getString("clientid");
        c.clientsecret = row.getString("clientsecret");
        c.mobileappconfig = row.getString("mobileappconfig");
        c.config = row.getString("config");
        c.corpid = row.getString("corpid");
        c.agentid = row.getString("agentid");
        c.appkey = row.getString("appkey");
        c.appsecret = row.getString("appsecret");
        return c;
    }

    public String getServiceKey() { return serviceKey; }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public String getMobileapp() { return mobileapp; }
    public String getServiceclass() { return serviceclass; }
    public boolean isLogenable() { return logenable; }
    public String getSmtphost() { return smtphost; }
    public String getSmtpport() { return smtpport; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public String getFromaccount() { return fromaccount; }
    public String getFromusername() { return fromusername; }
    public boolean isTls() { return tls; }
    public String getDomain() { return domain; }
    public String getSmsapiurl() { return smsapiurl; }
    public String getSmscode() { return smscode; }
    public String getClientid() { return clientid; }
    public String getClientsecret() { return clientsecret; }
    public String getMobileappconfig() { return mobileappconfig; }
    public String getConfig() { return config; }
    public String getAgentid() { return agentid; }
    public String getAppkey() { return appkey; }
    public String getAppsecret() { return appsecret; }
    public String getCorpid() { return corpid; }
}
