package kd.bos.workflow.message.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.Launcher;
import kd.bos.id.ID;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;
import kd.bos.workflow.message.service.MessageCenterService;
import kd.bos.workflow.message.service.api.GetMessageDatasApiService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** The message centre: a sent message is stored for its receivers, reaches its channels, and each channel send is logged. */
class MessageCenterServiceTest {
    /**
     * Eight hex digits that keep this run's channel numbers, titles and type apart from earlier
     * runs.
     */
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    private static long okChannelId;
    /**
     * A channel stores only the handler's class name, so handlers record into this static list
     * rather than into their own fields.
     */
    static final List<MessageInfo> SENT = new ArrayList<>();

    /** A channel handler that keeps what it is given. */
    public static class Recording extends AbstractMessageServiceHandler {
        public void createToDo(MessageContext ctx, ToDoInfo info) {
        }

        public void dealToDo(MessageContext ctx, ToDoInfo info) {
        }

        public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        }

        public void sendMessage(MessageContext ctx, MessageInfo message) {
            SENT.add(message);
        }
    }

    /** A channel handler whose outside server refuses every message. */
    public static class Refusing extends Recording {
        public void sendMessage(MessageContext ctx, MessageInfo message) {
            throw new IllegalStateException("gateway refused " + message.getTitle());
        }
    }

    @BeforeAll
    static void boot() {
        Launcher.boot();
        // Three channels: ok records, bad throws on every send, and off records but is disabled;
        // the ok id is kept for the message-type test.
        okChannelId = channel("ok" + KEY, Recording.class, true);
        channel("bad" + KEY, Refusing.class, true);
        channel("off" + KEY, Recording.class, false);
    }

    private static long channel(String number, Class<?> handler, boolean enable) {
        long id = ID.genLongId();
        DynamicObject ch = BusinessDataServiceHelper.newDynamicObject("msg_channel");
        ch.set("id", id);
        ch.set("number", number);
        ch.set("name", number);
        ch.set("serviceclass", handler.getName());
        ch.set("enable", enable);
        ch.set("logenable", true);
        SaveServiceHelper.save(new DynamicObject[]{ch});
        return id;
    }

    /**
     * notifyType takes channel numbers, comma separated when there are several; every user id
     * becomes a receiver.
     */
    private static MessageInfo message(String title, String channels, long... users) {
        MessageInfo m = new MessageInfo();
        m.setTitle(title);
        m.setContent("content of " + title);
        List<Long> ids = new ArrayList<>();
        for (long u : users) {
            ids.add(u);
        }
        m.setUserIds(ids);
        m.setNotifyType(channels);
        m.setType("message");
        return m;
    }

    private static DynamicObject sendLog(String channel, Long messageId) {
        for (DynamicObject log : QueryServiceHelper.query("wf_msg_failmessage", "id,channel,state,failreason,retrysize,msginfo",
                new QFilter[]{new QFilter("channel", "=", channel)})) {
            // A log row is matched to a message only by the id appearing in its msginfo text; null
            // when no row of the channel matches.
            if (log.getString("msginfo").contains(String.valueOf(messageId))) {
                return log;
            }
        }
        return null;
    }

    @Test
    void sentMessageIsStoredUnreadAndReachesItsChannel() {
        // A fresh user id, so its unread count holds only this message; user 1 is also a receiver,
        // but its count is not checked.
        long user = ID.genLongId();
        Long id = MessageCenterServiceHelper.sendMessage(message("hello " + KEY, "ok" + KEY, user, 1L));

        // One unread receiver row per user.
        assertEquals(2, QueryServiceHelper.query("wf_msg_msgreceiver", "id",
            new QFilter[]{new QFilter("messageid", "=", id), new QFilter("readstate", "=", "unread")}).size());
        assertEquals(1, MessageCenterServiceHelper.getUnReadMessageCount(String.valueOf(user)));
        assertTrue(SENT.stream().anyMatch(m -> id.equals(m.getId()) && ("ok" + KEY).equals(m.getNotifyType())));
        // Successful sends are logged too, with state success.
        assertEquals("success", sendLog("ok" + KEY, id).getString("state"));
    }

    @Test
    void failedOrDisabledChannelSendIsLoggedAsFailed() {
        Long id = MessageCenterServiceHelper.sendMessage(message("refused " + KEY, "bad" + KEY + ",off" + KEY, ID.genLongId()));

        DynamicObject bad = sendLog("bad" + KEY, id);
        assertEquals("fail", bad.getString("state"));
        // The first failed send counts as one try; the reason carries the handler's exception
        // text.
        assertEquals(1, bad.getInt("retrysize"));
        assertTrue(bad.getString("failreason").contains("gateway refused"));
        DynamicObject off = sendLog("off" + KEY, id);
        assertEquals("fail", off.getString("state"));
        // A disabled channel is logged as failed as well, with "not able" in the reason.
        assertTrue(off.getString("failreason").contains("not able"));

        // the fail list's resend puts the failed channel message on the queue again
        assertEquals(List.of(bad.getLong("id")), FailMessageUtil.batchResendFailMessage(List.of(bad.getLong("id"), off.getLong("id")), "bad" + KEY));
        // Given both ids and the bad channel, resend returned only the bad one, and its retry
        // count went from 1 to 2.
        assertEquals(2, sendLog("bad" + KEY, id).getInt("retrysize"));
    }

    @Test
    void messageTypeNodesCountTheUsersUnreadMessagesOfEachType() {
        String type = "mt" + KEY;
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("msg_type");
        t.set("id", ID.genLongId());
        t.set("number", type);
        t.set("name", "type " + KEY);
        // The type's channel list is the ok channel's id wrapped in commas; getChannelsOfMsgType
        // gives back its number.
        t.set("channels", "," + okChannelId + ",");
        SaveServiceHelper.save(new DynamicObject[]{t});
        long user = ID.genLongId();
        MessageInfo typed = message("typed " + KEY, "", user);
        typed.setType(type);
        Long id = MessageCenterServiceHelper.sendMessage(typed);
        typed = message("typed again " + KEY, "", user);
        typed.setType(type);
        MessageCenterServiceHelper.sendMessage(typed);

        MessageCenterService service = ServiceFactory.getService(MessageCenterService.class);
        assertEquals(type, service.getMessageTypeById(id).getString("number"));
        assertEquals("ok" + KEY, MessageCenterServiceHelper.getChannelsOfMsgType(type));
        NavigationTreeNode node = service.getMsgNavigationNodes(String.valueOf(user)).stream()
            .filter(n -> type.equals(n.getNumber())).findFirst().get();
        // Both typed messages to the fresh user are unread, so the type's node counts 2.
        assertEquals(2, node.getCount());
    }

    @Test
    void messageListApiReadsTheUsersMessagesAndUnreadFilter() {
        long user = ID.genLongId();
        // A fresh user with two messages; unread plus the title "first" narrows the list to one.
        Long first = MessageCenterServiceHelper.sendMessage(message("first " + KEY, "", user));
        MessageCenterServiceHelper.sendMessage(message("second " + KEY, "", user));

        Map<String, Object> params = new HashMap<>();
        params.put("userId", String.valueOf(user));
        params.put("start", 0);
        params.put("limit", 10);
        params.put("unread", "true");
        params.put("title", "first");
        ApiResult result = new GetMessageDatasApiService().doCustomService(params);
        assertTrue(result.getSuccess());
        List<?> rows = (List<?>) result.getData();
        assertEquals(1, rows.size());
        assertEquals(first, ((Map<?, ?>) rows.get(0)).get("id"));
        assertEquals("unread", ((Map<?, ?>) rows.get(0)).get("readstate"));

        // A limit of 10001 makes the call fail.
        params.put("limit", 10001);
        assertTrue(!new GetMessageDatasApiService().doCustomService(params).getSuccess());
    }
}
