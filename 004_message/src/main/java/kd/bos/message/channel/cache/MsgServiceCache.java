/*
 * Keeps channel configurations in a process-wide map. A channel is loaded from the msg_channel
 * entity on first request, and only if its enable field is "1". Misses are not remembered, so
 * asking for a disabled or unknown channel queries the database every time. Refresh and clear only
 * drop entries, and the next get reloads them.
 */
package kd.bos.message.channel.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 已启用消息渠道的缓存，按渠道编码取；未启用或不存在的渠道取到 null
 */
public class MsgServiceCache {
    /**
     * Every field named here must exist on msg_channel, because MsgChannelInfo.from reads these
     * same names from the row.
     */
    private static final String CHANNEL_FIELDS = "number,name,category,mobileapp,serviceclass,enable,logenable,smtphost,smtpport,username,password,"
        + "fromaccount,fromusername,tls,domain,smsapiurl,smscode,clientid,clientsecret,mobileappconfig,config,corpid,agentid,appkey,appsecret";
    private static final Map<String, MsgChannelInfo> CHANNELS = new ConcurrentHashMap<>();

    public static MsgChannelInfo getMsgChannel(String number) {
        if (number == null) {
            return null;
        }
        MsgChannelInfo info = CHANNELS.get(number);
        if (info == null) {
            info = load(number);
            if (info != null) {
                CHANNELS.put(number, info);
            }
        }
        return info;
    }

    /** 渠道配置变更后刷新：remove 为 true（渠道停用）时移出缓存，否则按库中数据重新载入 */
    public static void refreshMsgChannelCacheInfo(String number, boolean remove) {
        // Removing first makes the following get miss the map and reload from the database. A
        // channel that is now disabled stays absent.
        CHANNELS.remove(number);
        if (!remove) {
            getMsgChannel(number);
        }
    }

    public static void clear() {
        CHANNELS.clear();
    }

    private static MsgChannelInfo load(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("msg_channel", CHANNEL_FIELDS,
            new QFilter[]{new QFilter("number", "=", number), new QFilter("enable", "=", "1")});
        return row == null ? null : MsgChannelInfo.from(row);
    }
}
