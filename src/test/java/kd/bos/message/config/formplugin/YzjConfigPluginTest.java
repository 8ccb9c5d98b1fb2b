/*
 * Boot saves a channel whose mobileappconfig already holds an account numbered taken, and the
 * dialog is opened for that channel through channelNumber. OK is clicked three times. The first
 * click has only a name filled and must leave the dialog open with a tip. The second fills the
 * rest but reuses the number in upper case, and the third uses a fresh number and closes with a
 * JSON return value.
 */
package kd.bos.message.config.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The cloud hub public account dialog: OK needs the required fields and a new number, then returns the config. */
class YzjConfigPluginTest {
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
        DynamicObject ch = BusinessDataServiceHelper.newDynamicObject("msg_channel");
        ch.set("number", "yzj" + KEY);
        ch.set("name", new OrmLocaleValue("Yzj " + KEY));
        // A JSON array of account configs; the test expects the upper-case TAKEN entered later to
        // be refused against this lower-case entry.
        ch.set("mobileappconfig", "[{\"pubaccnumber\":\"taken\"}]");
        SaveServiceHelper.save(new DynamicObject[] {ch});
    }

    @Test
    void okRefusesMissingFieldsAndATakenNumberThenReturnsTheConfig() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("msg_yzjconfig");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("channelNumber", "yzj" + KEY);
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());

        view.getModel().setValue("pubaccname", "Account");
        view.getControl("btnok").click();
        assertEquals("tip", view.getMessages().get(0).getKind());
        assertFalse(view.isClosed());

        for (String f : new String[] {"pubaccid", "pubacckey", "pubaccapiurl", "accrediturl"}) {
            // Each value is padded with spaces, yet the returned pubaccid is asserted as the bare
            // field name, so the values are trimmed before they are returned.
            view.getModel().setValue(f, " " + f + " ");
        }
        view.getModel().setValue("pubaccnumber", "TAKEN");
        view.getControl("btnok").click();
        // Two messages in all: the tip from the first click plus one from this click, which also
        // leaves no return data.
        assertEquals(2, view.getMessages().size());
        assertNull(view.getReturnData());

        view.getModel().setValue("pubaccnumber", "fresh");
        view.getControl("btnok").click();
        assertTrue(view.isClosed());
        assertEquals("fresh", JSON.parseObject((String) view.getReturnData()).getString("pubaccnumber"));
        assertEquals("pubaccid", JSON.parseObject((String) view.getReturnData()).getString("pubaccid"));
    }
}
