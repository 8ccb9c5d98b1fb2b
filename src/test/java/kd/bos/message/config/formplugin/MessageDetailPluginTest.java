/*
 * Saves a wf_msg_failmessage row with title, receiver, channel, reason and state but no content.
 * It then opens msg_detail with the row's key as the custom parameter "failMsgId" and checks that
 * the model shows each saved field.
 */
package kd.bos.message.config.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The failed-message detail screen shows the record whose id it is opened with. */
class MessageDetailPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void openingShowsTheFailedMessageAndBlankContentAsEmpty() {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("wf_msg_failmessage");
        log.set("title", "Detail title");
        log.set("receiver", "Ann");
        log.set("channel", "email");
        log.set("failreason", "no server");
        log.set("state", "fail");
        SaveServiceHelper.save(new DynamicObject[] {log});

        FormShowParameter p = new FormShowParameter();
        p.setFormId("msg_detail");
        // The key is passed as a Long under "failMsgId", the parameter the detail screen loads the
        // record by.
        p.setCustomParam("failMsgId", (Long) log.getPkValue());
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        assertEquals("Detail title", view.getModel().getValue("title"));
        assertEquals("Ann", view.getModel().getValue("receiver"));
        assertEquals("email", view.getModel().getValue("channel"));
        assertEquals("no server", view.getModel().getValue("failreason"));
        // Content was never set, so this checks that it reaches the model as an empty string
        // rather than null.
        assertEquals("", view.getModel().getValue("content"));
    }
}
