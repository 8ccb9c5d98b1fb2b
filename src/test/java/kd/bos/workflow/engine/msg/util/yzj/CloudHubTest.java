/*
 * Checks two messaging paths against the booted platform. The first test starts a local JDK HTTP
 * server on a free port and points the yunzhijiaeco channel's public-account API URL at it. It
 * then saves a user with an eid, sends a message through the message centre, and reads the single
 * captured request body for the sender and recipient numbers. The channel is disabled and emptied
 * in a finally block whatever the outcome. The second test calls the to-do state update with the
 * channel number "nochannel" and expects a result whose success flag is false.
 */
package kd.bos.workflow.engine.msg.util.yzj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.host.Launcher;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.handler.YunzhijiaEcologyServiceHandler;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;

/** The cloud-hub channels: an ecology-only set-up signs its public-account messages with its main eid; no address answers failure. */
class CloudHubTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void ecologyChannelMessageIsSignedWithTheMainEidItsDialogStored() throws Exception {
        List<String> bodies = new ArrayList<>();
        // Port 0 lets the system pick a free port, and the chosen port is read back from
        // getAddress() when the channel's API URL is built below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/pub", ex -> {
            // Each request body is kept as UTF-8 text, and the assertions read the list only after
            // the server has stopped.
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The handler answers with a success JSON of known length and then closes the
            // exchange, so the sender gets a complete reply.
            byte[] out = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        DynamicObject ch = BusinessDataServiceHelper.loadSingle("msg_channel", "id,number,name,serviceclass,enable,mobileappconfig",
            new QFilter[]{new QFilter("number", "=", "yunzhijiaeco")});
        // An existing channel record numbered yunzhijiaeco is reused when found; otherwise one is
        // created with a fresh id, and either way the fields below overwrite it.
        if (ch == null) {
            ch = BusinessDataServiceHelper.newDynamicObject("msg_channel");
            ch.set("id", ID.genLongId());
            ch.set("number", "yunzhijiaeco");
            ch.set("name", "yunzhijiaeco");
        }
        ch.set("serviceclass", YunzhijiaEcologyServiceHandler.class.getName());
        ch.set("enable", true);
        // A single public-account entry: maineid main1 is the value later expected as the from
        // number, and pubaccapiurl routes the push to the local server.
        ch.set("mobileappconfig", "[{\"pubaccnumber\":\"flowassist\",\"appid\":\"a\",\"maineid\":\"main1\",\"pubaccid\":\"p\",\"pubacckey\":\"k\","
            + "\"pubaccapiurl\":\"http://localhost:" + server.getAddress().getPort() + "/pub\"}]");
        SaveServiceHelper.save(new DynamicObject[]{ch});
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", ID.genLongId());
        user.set("name", new OrmLocaleValue("eco user"));
        user.set("useropenid", "open1");
        // The user's eid circle1 is the value expected as the number of the first to entry.
        user.set("eid", "circle1");
        SaveServiceHelper.save(new DynamicObject[]{user});
        try {
            MessageInfo m = new MessageInfo();
            m.setTitle("eco");
            m.setContent("to the ecology circle");
            List<Long> users = new ArrayList<>();
            users.add((Long) user.getPkValue());
            m.setUserIds(users);
            // The notify type equals the channel number, which selects the channel configured
            // above.
            m.setNotifyType("yunzhijiaeco");
            m.setType("message");
            MessageCenterServiceHelper.sendMessage(m);
        } finally {
            // The server is stopped first, then the channel is disabled and its config emptied and
            // saved, so it no longer points at the closed port.
            server.stop(0);
            ch.set("enable", false);
            ch.set("mobileappconfig", "[]");
            SaveServiceHelper.save(new DynamicObject[]{ch});
        }
        assertEquals(1, bodies.size());
        // The sender number must be main1 from the channel config, not the user's own eid circle1.
        assertEquals("main1", JSON.parseObject(bodies.get(0)).getJSONObject("from").getString("no"));
        assertEquals("circle1", JSON.parseObject(bodies.get(0)).getJSONArray("to").getJSONObject(0).getString("no"));
    }

    @Test
    void toDoStateRequestWithoutAChannelAnswersFailure() {
        // No server is started here; the call must return a result object with success false
        // rather than throw.
        assertFalse(YunzhijiaCommonUtil.updateToDoState("app", "secret", "1", "open1", YzjToDoState.DEAL, "nochannel").getBooleanValue("success"));
    }
}
