/*
 * Tests the auto-message dialog. The stored config is loaded into the fields when the dialog
 * opens, and OK returns the fields as JSON. When the content names {billformUrl}, OK is refused
 * until a link is chosen through the "url" picker. The picker is answered by fetching its child
 * view from the session and returning data to the parent.
 */
package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Launcher;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/** The auto-message dialog: a {billformUrl} content needs a bill link before OK returns the config. */
class AutoMsgPluginTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void okRefusesBillLinkContentWithoutLinkThenReturnsConfigOnceLinked() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("evt_automsg");
        // The config arrives as a JSON string custom parameter; its content and receiver are
        // expected in the fields right after opening.
        p.setCustomParam("config", "{\"content\":\"see {billformUrl}\",\"receiver\":\"boss\"}");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        assertEquals("see {billformUrl}", view.getModel().getValue("content"));
        assertEquals("boss", view.getModel().getValue("receiver"));

        // No link has been set, so OK is expected to keep the dialog open and add one message.
        view.getControl("btnok").click();
        assertFalse(view.isClosed());
        assertEquals(1, view.getMessages().size());

        JSONObject link = new JSONObject();
        link.put("link", "bill-link");
        link.put("json", new JSONObject());
        // Clicking "url" is expected to show the bill link dialog; its returned "link" value
        // becomes the url field.
        view.getControl("url").click();
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("evt_billlink_config", shown.getFormId());
        // The child view is fetched from the current session by its page id so it can answer as
        // the real dialog would.
        IFormView child = SessionManager.getCurrent().getView(shown.getPageId());
        child.returnDataToParent(link);
        child.close();
        assertEquals("bill-link", view.getModel().getValue("url"));

        view.getControl("btnok").click();
        assertTrue(view.isClosed());
        // Fields the config never set, notifytype and receivervalue, come back as empty strings.
        JSONObject back = (JSONObject) view.getReturnData();
        assertEquals("bill-link", back.get("url"));
        assertEquals("see {billformUrl}", back.get("content"));
        assertEquals("", back.get("notifytype"));
        assertEquals("", back.get("receivervalue"));
    }

    @Test
    void contentEditorOpensOnAnEmptyContent() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("evt_automsg");
        p.setCustomParam("entityNumber", "evt_service");
        // The content is the JSON text "{}"; clicking the content field is still expected to open
        // the "wf_msgcontent" editor.
        p.setCustomParam("config", "{\"content\":\"{}\"}");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());

        view.getControl("content").click();
        assertEquals("wf_msgcontent", view.getShownForms().get(0).getFormId());
    }
}
