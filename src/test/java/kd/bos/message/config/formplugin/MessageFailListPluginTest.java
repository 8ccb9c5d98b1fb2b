package kd.bos.message.config.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.host.TestUsers;
import kd.bos.list.ListShowParameter;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The failed-message log list: resend needs its right, then puts the message back; detail opens one row. */
class MessageFailListPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    private static ListView open(Object id) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_msg_failmessage");
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(id));
        view.setSelectedRows(rows);
        return view;
    }

    @AfterEach
    void signBackIn() {
        TestUsers.signInAsAdministrator();
    }

    @Test
    void resendNeedsTheRightThenResendsAndDetailOpensTheRow() {
        // Signs in without rights first, so the refusal comes from the missing right.
        TestUsers.signInWithoutRights();
        MessageInfo info = new MessageInfo();
        info.setTitle("Fail list");
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("wf_msg_failmessage");
        log.set("state", "fail");
        // The log row carries the message as serialized MessageInfo JSON.
        log.set("msginfo", SerializationUtils.toJsonString(info));
        Object id = save(log).getPkValue();

        ListView refused = open(id);
        refused.getControl("toolbarap").itemClick("resendbar", "resend");
        assertEquals("tip", refused.getMessages().get(0).getKind());

        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        perm.set("user", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        perm.set("appid", "18XSXYEL8//U");
        perm.set("entitynumber", "wf_msg_failmessage");
        // The grant is deleted in the finally block, so it never outlives this step even if an
        // assertion fails.
        perm.set("permitemid", "1RGBK/0GW03Q");
        Object permId = save(perm).getPkValue();
        try {
            ListView view = open(id);
            view.getControl("toolbarap").itemClick("resendbar", "resend");
            assertEquals("success", view.getMessages().get(0).getKind());
            // A successful resend reports success and refreshes the list exactly once.
            assertEquals(1, view.getRefreshCount());
        } finally {
            DeleteServiceHelper.delete("perm_userperm", new Object[] {permId});
        }

        // Runs after the grant is deleted. Detail opens msg_detail with the row id under
        // "failMsgId", which is the parameter the detail screen reads.
        ListView detail = open(id);
        detail.getControl("toolbarap").itemClick("detailbar", "detail");
        FormShowParameter shown = detail.getShownForms().get(0);
        assertEquals("msg_detail", shown.getFormId());
        assertEquals(id, shown.getCustomParam("failMsgId"));
    }
}
