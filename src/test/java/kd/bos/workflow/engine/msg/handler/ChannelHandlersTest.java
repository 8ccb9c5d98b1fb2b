package kd.bos.workflow.engine.msg.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Launcher;
import kd.bos.id.ID;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** DingTalk and WeLink channels: a message sent through the message centre reaches each channel's sender. */
class ChannelHandlersTest {

    private static DynamicObject channel(String number, Class<?> handler, String config) {
        DynamicObject ch = BusinessDataServiceHelper.loadSingle("msg_channel", "id,number,name,serviceclass,enable,logenable,mobileappconfig",
            new QFilter[]{new QFilter("number", "=", number)});
        if (ch == null) {
            ch = BusinessDataServiceHelper.newDynamicObject("msg_channel");
            ch.set("id", ID.genLongId());
            ch.set("number", number);
            ch.set("name", number);
        }
        ch.set("serviceclass", handler.getName());
        ch.set("enable", true);
        ch.set("logenable", true);
        ch.set("mobileappconfig", config);
        SaveServiceHelper.save(new DynamicObject[]{ch});
        MsgServiceCache.refreshMsgChannelCacheInfo(number, false);
        return ch;
    }

    private static String failReason(String channel, Long messageId) {
        for (DynamicObject log : QueryServiceHelper.query("wf_msg_failmessage", "channel,failreason,msginfo",
                new QFilter[]{new QFilter("channel", "=", channel)})) {
            if (log.getString("msginfo").contains(String.valueOf(messageId))) {
                return log.getString("failreason");
            }
        }
        return null;
    }

    private static MessageInfo message(long user) {
        MessageInfo m = new MessageInfo();
        m.setTitle("to DingTalk and WeLink");
        m.setContent("content");
        List<Long> users = new ArrayList<>();
        users.add(user);
        m.setUserIds(users);
        m.setNotifyType("dingding,welink");
        m.setType("message");
        return m;
    }

    @Test
    void messageReachesTheDingTalkAndWeLinkSenders() throws Exception {
        Launcher.boot();
        DynamicObject ding = channel("dingding", DingdingServiceHandler.class,
            "{\"agentid\":\"1\",\"appkey\":\"k" + ID.genLongId() + "\",\"appsecret\":\"s\"}");
        DynamicObject welink = channel("welink", WeLinkServiceHandler.class,
            "{\"number\":\"welink\",\"wlappid\":\"a\",\"wlappsecret\":\"s\",\"wlpubaccid\":\"p\"}");
        long user = ID.genLongId();
        DB.execute(DBRoute.base, "INSERT INTO t_bas_immapping (FIMTypeID, FUserID, FOpenID) VALUES (2, ?, ?)", new Object[]{user, "dd" + user});
        DB.execute(DBRoute.base, "INSERT INTO t_bas_immapping (FIMTypeID, FUserID, FOpenID) VALUES (5, ?, ?)", new Object[]{user, "wl" + user});
        String domain = MessageServiceProperties.ddDomain;
        try (ServerSocket s = new ServerSocket(0)) {
            MessageServiceProperties.ddDomain = "http://localhost:" + s.getLocalPort();
        }
        try {
            Long id = MessageCenterServiceHelper.sendMessage(message(user));

            // no token can be had from the outside servers here, so each sender answers why it did not send
            assertTrue(failReason("dingding", id).contains("accessToken is null, send messsgae is terminated"), failReason("dingding", id));
            assertTrue(failReason("welink", id).contains("accessToken is null, send msg is terminated"), failReason("welink", id));

            // a receiver without a DingTalk account is refused by the handler itself
            Long other = MessageCenterServiceHelper.sendMessage(message(ID.genLongId()));
            assertTrue(failReason("dingding", other).contains("dingding userid is blank"), failReason("dingding", other));
        } finally {
            MessageServiceProperties.ddDomain = domain;
            for (DynamicObject ch : new DynamicObject[]{ding, welink}) {
                ch.set("enable", false);
                SaveServiceHelper.save(new DynamicObject[]{ch});
                MsgServiceCache.refreshMsgChannelCacheInfo(ch.getString("number"), true);
            }
        }
    }
}
