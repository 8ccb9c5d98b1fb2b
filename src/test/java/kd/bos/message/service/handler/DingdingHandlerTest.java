/*
 * Runs the DingTalk handler against a saved, enabled channel record whose service domain points at
 * a local port nobody listens on, so token requests fail. withChannel does the setup and undoes
 * the domain and the enable flag afterwards, even when a check fails.
 */
package kd.bos.message.service.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.id.ID;
import kd.bos.message.api.DingdingMessageInfo;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** DingTalk work notices and to-dos: when no access token can be had the notice is not sent and the reason is returned;
 * the links given to users name the app but not its secret. */
class DingdingHandlerTest {

    @Test
    void noticeWithoutAccessTokenFailsWithItsReason() throws Exception {
        withChannel(() -> {
            DingdingMessageInfo notice = new DingdingMessageInfo();
            notice.setTitle("t");
            notice.setContent("c");
            notice.setUserIds("u1");
            // sendMessage reports the failure through the returned map instead of throwing, so the
            // test reads result and description.
            Map<String, Object> result = DingdingHandler.sendMessage(notice);

            assertEquals(Boolean.FALSE, result.get("result"));
            assertTrue(String.valueOf(result.get("description")).contains("accessToken is null"));
        });
    }

    @Test
    void linksOfNoticesAndToDosCarryNoAppSecret() throws Exception {
        withChannel(() -> {
            DingdingMessageInfo notice = new DingdingMessageInfo();
            notice.setLinkMsg(true);
            notice.setMsgUrl("http://h/m?a=1");
            DingdingHandler.sendMessage(notice);
            DingdingTodoInfo todo = new DingdingTodoInfo();
            todo.setTodoUrl("http://h/t?a=1");
            todo.setInstanceUrl("http://h/i?a=1");
            DingdingHandler.createtodo(todo);

            // Both handler calls rewrite the links on the given objects, so the links are read
            // back after the calls even though sending fails.
            String links = notice.getMsgUrl() + " " + todo.getTodoUrl() + " " + todo.getInstanceUrl();
            // The notice link is checked in its percent-encoded form, the to-do links in plain
            // form.
            assertTrue(links.contains("m%3F%26apptype%3Ddd") && links.contains("t?&apptype=dd") && links.contains("i?&apptype=dd"), links);
            assertFalse(links.contains("appsecret"), links);
        });
    }

    /** Runs the check with the DingTalk channel enabled and its domain on a closed port, so no token can be had. */
    private static void withChannel(Runnable check) throws Exception {
        Launcher.boot();
        // Reuses the dingding channel if one exists, otherwise builds a new record with a
        // generated id.
        DynamicObject ch = BusinessDataServiceHelper.loadSingle("msg_channel", "id,number,name,enable,agentid,appkey,appsecret",
            new QFilter[]{new QFilter("number", "=", "dingding")});
        if (ch == null) {
            ch = BusinessDataServiceHelper.newDynamicObject("msg_channel");
            ch.set("id", ID.genLongId());
            ch.set("number", "dingding");
            ch.set("name", "dingding");
        }
        ch.set("enable", true);
        ch.set("agentid", "1");
        ch.set("appkey", "k" + ID.genLongId());
        ch.set("appsecret", "s");
        SaveServiceHelper.save(new DynamicObject[]{ch});
        // The cache is refreshed after saving so the handler reads the enabled channel.
        MsgServiceCache.refreshMsgChannelCacheInfo("dingding", false);
        String domain = MessageServiceProperties.ddDomain;
        // Port 0 lets the system pick a free port. The socket closes at the end of this block,
        // before the checks run, so the port then refuses connections.
        try (ServerSocket s = new ServerSocket(0)) {
            MessageServiceProperties.ddDomain = "http://localhost:" + s.getLocalPort();
        }
        try {
            check.run();
        } finally {
            // Restores the domain and disables the channel, then refreshes the cache so later code
            // sees the channel disabled.
            MessageServiceProperties.ddDomain = domain;
            ch.set("enable", false);
            SaveServiceHelper.save(new DynamicObject[]{ch});
            MsgServiceCache.refreshMsgChannelCacheInfo("dingding", true);
        }
    }
}
