/*
 * Exercises the wf_msg_content form through an in-process FormView, which must be built after the
 * launcher has booted. A saved wf_msg_message is opened by its primary key. The test then checks
 * that the content is escaped HTML, that the contenturl control is visible and that clicking it
 * shows the linked form. Opening a key with no saved message must hide the link and report one
 * message.
 */
package kd.bos.workflow.message.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The message content screen: unsafe content is shown escaped, and the detail link opens the linked page. */
class MessageContentPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static FormView open(Object pkId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_msg_content");
        p.setCustomParam("pkId", String.valueOf(pkId));
        // The parent page id comes from a separate, freshly built view, so the content form opens
        // beneath that page.
        p.setParentPageId(new FormView(new FormShowParameter()).getPageId());
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void contentIsEscapedAndTheLinkOpensTheLinkedForm() {
        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("wf_msg_message");
        msg.set("content", new OrmLocaleValue("<script>alert(1)</script>\nline two"));
        msg.set("contenturl", "http://host/index.html?formId=bos_user&pkId=42&operationStatus=view");
        SaveServiceHelper.save(new DynamicObject[] {msg});

        FormView view = open(msg.getPkValue());
        // The angle brackets become entities and the newline becomes <br/>, so the script tag
        // reaches the page as text.
        assertEquals("&lt;script&gt;alert(1)&lt;/script&gt;<br/>line two", ((Html) view.getControl("content")).getConent());
        assertTrue(view.getControl("contenturl").isVisible());

        // Clicking the link reads formId=bos_user and pkId=42 from the contenturl query string;
        // they become the shown form's id and its pkId parameter.
        view.getControl("contenturl").click();
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bos_user", shown.getFormId());
        assertEquals("42", shown.getCustomParam("pkId"));

        // System.nanoTime gives a key that no saved message is expected to have.
        FormView missing = open(System.nanoTime());
        assertFalse(missing.getControl("contenturl").isVisible());
        assertEquals(1, missing.getMessages().size());
    }
}
