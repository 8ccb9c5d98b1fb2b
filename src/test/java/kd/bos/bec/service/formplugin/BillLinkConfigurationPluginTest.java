/*
 * Tests the bill link parameter dialog. The "data" JSON string is split into one entry row per
 * key, in stored order. A URL preview joins the rows as key=value pairs with "&". OK refuses a key
 * that repeats, and otherwise returns the preview as "link" with the pairs as the "json" map.
 */
package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** Bill link parameters: opened with stored ones, a repeated name is refused, OK returns link and map. */
class BillLinkConfigurationPluginTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    @SuppressWarnings("unchecked")
    void storedParametersAreReturnedUnlessANameRepeats() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("evt_billlink_config");
        // Two pairs, so two rows: formId first, then billno.
        p.setCustomParam("data", "{\"formId\":\"er_expensebill\",\"billno\":\"${billno}\"}");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        ((Tab) view.getControl("tabap")).selectTab("tabpageap");

        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("formId", view.getModel().getValue("key", 0));
        assertEquals("er_expensebill", view.getModel().getValue("value", 0));
        // The preview joins the rows in row order: formId=er_expensebill&billno=${billno}.
        assertEquals("formId=er_expensebill&billno=${billno}", view.getModel().getValue("urlpreview"));

        // Row 1 now repeats row 0's key, so OK is expected to stay open with one message.
        view.getModel().setValue("key", "formId", 1);
        view.getControl("btnok").click();
        assertFalse(view.isClosed());
        assertEquals(1, view.getMessages().size());

        view.getModel().setValue("key", "lang", 1);
        view.getModel().setValue("value", "zh", 1);
        // Changing row 1's key and value updates the preview at once, before OK.
        assertEquals("formId=er_expensebill&lang=zh", view.getModel().getValue("urlpreview"));
        view.getControl("btnok").click();
        assertTrue(view.isClosed());
        JSONObject back = (JSONObject) view.getReturnData();
        assertEquals("formId=er_expensebill&lang=zh", back.get("link"));
        // The returned "json" map holds each key with its value, here lang → zh.
        assertEquals("zh", ((Map<String, Object>) back.get("json")).get("lang"));
    }
}
