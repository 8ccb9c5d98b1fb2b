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

import kd.bos.bec.model.JsonEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The read-state event: of the messages named, only the copied (circulation) ones are reported read. */
class SetChannelMsgReadStatePluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static Object message(String operation) {
        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("wf_msg_message");
        msg.set("operation", operation);
        SaveServiceHelper.save(new DynamicObject[] {msg});
        return msg.getPkValue();
    }

    @Test
    void onlyCirculationMessagesAreReportedRead() throws Exception {
        Object copied = message("circulation");
        Object other = message("coordinate");
        List<String> bodies = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/read", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = "{}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        String old = System.getProperty("yzj.msgReadUrl");
        System.setProperty("yzj.msgReadUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/read");
        try {
            JsonEvent evt = new JsonEvent();
            evt.setSource("[{\"msgIds\":\"[" + copied + "," + other + "]\"}]");
            new SetChannelMsgReadStatePlugin().handleEvent(evt);
        } finally {
            server.stop(0);
            if (old == null) {
                System.clearProperty("yzj.msgReadUrl");
            } else {
                System.setProperty("yzj.msgReadUrl", old);
            }
        }
        assertEquals(1, bodies.size());
        assertEquals(List.of(copied + RequestContext.get().getUserId()),
                JSON.parseObject(bodies.get(0)).getJSONArray("msgIds").toJavaList(String.class));
    }
}
