/*
 * Registers two channels whose handlers are the nested Ok and Broken classes, plus two listener
 * rows that route events to methods of Listener. The row for ent+KEY hears send success and
 * failure, and the row for stop+KEY intervenes before a send. Handler and listener classes are
 * given by fully qualified class name. The Listener methods append to the static HEARD list, which
 * the first test clears and compares in order, while the second test reads the fail log instead.
 */
package kd.bos.message.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/** Send-result subscriptions: a business plugin subscribed to a message's entity hears each channel send, success and failure apart. */
class MessageEventListenerUtilsTest {
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    /**
     * Filled only by Listener; the first test's check needs both listener calls to have happened
     * by the time sendMessage returns.
     */
    static final List<String> HEARD = new ArrayList<>();

    /**
     * Handler whose four operations do nothing, so a send through it completes without error.
     */
    public static class Ok extends AbstractMessageServiceHandler {
        public void createToDo(MessageContext ctx, ToDoInfo info) {
        }

        public void dealToDo(MessageContext ctx, ToDoInfo info) {
        }

        public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        }

        public void sendMessage(MessageContext ctx, MessageInfo message) {
        }
    }

    /**
     * Same as Ok except that sending throws, which gives the failure path.
     */
    public static class Broken extends Ok {
        public void sendMessage(MessageContext ctx, MessageInfo message) {
            throw new IllegalStateException("down");
        }
    }

    /** The subscribed business plugin. */
    public static class Listener {
        public void sent(Long msgId, Map<String, Object> result) {
            // Records the message id and the result's state, for example "sent 42 success" for
            // message 42.
            HEARD.add("sent " + msgId + " " + result.get("state"));
        }

        public void lost(Long msgId, Map<String, Object> result) {
            // Also records retries; the test expects "lost <id> fail 1" for the broken channel.
            HEARD.add("lost " + msgId + " " + result.get("state") + " " + result.get("retries"));
        }

        public Boolean stop(Map<String, Object> param) {
            // The second test expects this FALSE from the intervene event to stop the send, logged
            // as a failure naming bizInterveneMsgSend.
            return Boolean.FALSE;
        }
    }

    @BeforeAll
    static void boot() {
        Launcher.boot();
        channel("ok" + KEY, Ok.class);
        channel("broken" + KEY, Broken.class);
        DynamicObject l = BusinessDataServiceHelper.newDynamicObject("msg_eventlisteners");
        l.set("id", ID.genLongId());
        l.set("entitynumber", "ent" + KEY);
        // msgtype * matches any message type, while the stop row below matches only type message,
        // which send always sets.
        l.set("msgtype", "*");
        // Implementation and appId fragment shared by every event entry of both rows.
        String impl = "\"implementation\":\"" + Listener.class.getName() + "\",\"appId\":\"wf\"";
        l.set("data", "{\"eventListeners\":[{\"event\":\"successOfSendMsg\",\"methodName\":\"sent\"," + impl
            + "},{\"event\":\"failOfSendMsg\",\"methodName\":\"lost\"," + impl + "}]}");
        SaveServiceHelper.save(new DynamicObject[]{l});
        DynamicObject stop = BusinessDataServiceHelper.newDynamicObject("msg_eventlisteners");
        stop.set("id", ID.genLongId());
        stop.set("entitynumber", "stop" + KEY);
        stop.set("msgtype", "message");
        stop.set("data", "{\"eventListeners\":[{\"event\":\"bizInterveneSendMsg\",\"methodName\":\"stop\"," + impl + "}]}");
        SaveServiceHelper.save(new DynamicObject[]{stop});
    }

    /**
     * Saves an enabled channel with logging on, numbered and named alike and served by the given
     * handler class.
     */
    private static void channel(String number, Class<?> handler) {
        DynamicObject ch = BusinessDataServiceHelper.newDynamicObject("msg_channel");
        ch.set("id", ID.genLongId());
        ch.set("number", number);
        ch.set("name", number);
        ch.set("serviceclass", handler.getName());
        ch.set("enable", true);
        ch.set("logenable", true);
        SaveServiceHelper.save(new DynamicObject[]{ch});
    }

    private static Long send(String channel, String entity) {
        return send(channel, entity, null);
    }

    private static Long send(String channel, String entity, Long bill) {
        MessageInfo m = new MessageInfo();
        m.setTitle("t " + KEY);
        m.setContent("c " + KEY);
        // A random user id is the receiver; no user record is saved for it.
        m.setUserIds(List.of(ID.genLongId()));
        m.setNotifyType(channel);
        m.setType("message");
        m.setEntityNumber(entity);
        // bill stays null for plain sends; only the stop test passes a bill id.
        m.setBizDataId(bill);
        return MessageCenterServiceHelper.sendMessage(m);
    }

    @Test
    void successAndFailureReachTheirOwnListener() {
        HEARD.clear();
        Long ok = send("ok" + KEY, "ent" + KEY);
        Long bad = send("broken" + KEY, "ent" + KEY);
        // A send for an entity with no listener row must add nothing to HEARD, so the list holds
        // exactly two entries.
        send("ok" + KEY, "other" + KEY);

        assertEquals(List.of("sent " + ok + " success", "lost " + bad + " fail 1"), HEARD);
    }

    @Test
    void businessPluginCanStopASend() {
        Long id = send("ok" + KEY, "stop" + KEY, ID.genLongId());

        DynamicObject log = QueryServiceHelper.query("wf_msg_failmessage", "state,failreason,msginfo",
            new QFilter[]{new QFilter("channel", "=", "ok" + KEY)}).stream()
            .filter(r -> r.getString("msginfo").contains(String.valueOf(id))).findFirst().get();
        // The ok channel's handler never fails, so a fail state here comes from the intervening
        // listener.
        assertEquals("fail", log.getString("state"));
        assertTrue(log.getString("failreason").contains("bizInterveneMsgSend"));
    }
}
