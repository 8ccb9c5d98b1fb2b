/*
 * Checks the msg_setreadstate event subscription end to end. Two messages are saved with different
 * operations, and the yunzhijiaup channel's mobileappconfig is pointed at a local HTTP server that
 * records each request body. The event is fired with both ids. Exactly one request must arrive,
 * and it must carry only the circulation message's id joined with the current user id. The old
 * config is written back and the server stopped in a finally block, whether or not the event
 * throws.
 */
package kd.bos.workflow.message.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.bos.bec.api.IEventService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The preset read-state event: of the messages named, only the copied (circulation) ones are reported read to the cloud hub. */
class SetChannelMsgReadStatePluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Saves a message with only its operation set and returns its generated primary key.
     */
    private static Object message(String operation) {
        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("wf_msg_message");
        msg.set("operation", operation);
        SaveServiceHelper.save(new DynamicObject[] {msg});
        return msg.getPkValue();
    }

    @Test
    void readStateEventReportsOnlyCirculationMessagesReadAtTheChannelAddress() throws Exception {
        Object copied = message("circulation");
        Object other = message("coordinate");
        List<String> bodies = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Each request body is recorded as UTF-8 text and answered with status 200 and the body
        // {}.
        server.createContext("/read", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = "{}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        DynamicObject ch = BusinessDataServiceHelper.loadSingle("msg_channel", "id,number,name,mobileappconfig",
            new QFilter[] {new QFilter("number", "=", "yunzhijiaup")});
        // When no yunzhijiaup channel exists yet, a new one is built with a generated id, so the
        // save below inserts it.
        if (ch == null) {
            ch = BusinessDataServiceHelper.newDynamicObject("msg_channel");
            ch.set("id", ID.genLongId());
            ch.set("number", "yunzhijiaup");
            ch.set("name", "yunzhijiaup");
        }
        // The previous config is kept so the finally block can write it back.
        String old = ch.getString("mobileappconfig");
        ch.set("mobileappconfig", "[{\"pubaccnumber\":\"flowassist\",\"pubaccapiurl\":\"http://localhost:"
            + server.getAddress().getPort() + "/read\"}]");
        SaveServiceHelper.save(new DynamicObject[] {ch});
        // The msgIds value is itself a string that holds a JSON array of the two ids, nested
        // inside the outer array.
        try {
            ((IEventService) ServiceFactory.getService("IEventService")).triggerEventSubscribe("msg_setreadstate",
                "[{\"msgIds\":\"[" + copied + "," + other + "]\"}]");
        } finally {
            server.stop(0);
            ch.set("mobileappconfig", old);
            SaveServiceHelper.save(new DynamicObject[] {ch});
        }
        assertEquals(1, bodies.size());
        // The expected id is the message id with the user id appended as text; for example,
        // message 100 and user 1 give 1001.
        assertEquals(List.of(copied + RequestContext.get().getUserId()),
                JSON.parseObject(bodies.get(0)).getJSONArray("msgIds").toJavaList(String.class));
    }
}
