/*
 * Drives the email content form headlessly through a FormView. Custom parameters seed the title
 * and content, the expression picker is answered as a child view returning data, and a field is
 * picked on the title tab. Confirm must then hand back both texts and close the form.
 */
package kd.bos.message.config.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Launcher;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/** The mail content dialog: an expression and a field are inserted, and confirm returns title and content;
 * basedata fields are not offered for insertion. */
class MessageEmailContentPluginTest {

    @BeforeAll
    static void boot() {
        // The platform must be booted before any form can be opened.
        Launcher.boot();
    }

    @Test
    void insertedExpressionAndFieldAreReturnedOnConfirm() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_emailcontent");
        p.setCustomParam("entityNumber", "msg_type");
        p.setCustomParam("emailTitle", "Hi");
        p.setCustomParam("emailContent", "Body");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        RichTextEditor editor = view.getControl("content");
        assertEquals("Body", editor.getText());

        view.getControl("insertexpression").click();
        FormShowParameter expr = view.getShownForms().get(0);
        assertEquals("wf_valueexpression", expr.getFormId());
        IFormView child = SessionManager.getCurrent().getView(expr.getPageId());
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("expression", "creator.name");
        chosen.put("prop", "{\"name\":\"Creator\"}");
        // The picker's answer carries the expression and a JSON prop whose name becomes the label;
        // the content then ends with a slash, the label, a full-width colon and the expression in
        // braces.
        child.returnDataToParent(chosen);
        child.close();
        assertEquals("Body/Creator：{creator.name}", editor.getText());

        ((Tab) view.getControl("msgtab")).selectTab("msgtitle");
        view.getModel().setValue("insertfield", "number");
        String title = (String) view.getModel().getValue("title");
        // Only the start and end are checked; the label between them is left open.
        assertTrue(title.startsWith("Hi/") && title.endsWith("：{number}"), title);

        view.getControl("confirm").click();
        Map<?, ?> back = (Map<?, ?>) view.getReturnData();
        assertEquals(title, back.get("emailTitle"));
        assertEquals("Body/Creator：{creator.name}", back.get("emailContent"));
        assertTrue(view.isClosed());
    }

    @Test
    void basedataFieldsAreNotOfferedForInsertion() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_emailcontent");
        p.setCustomParam("entityNumber", "bos_devportal_bizapp");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        // The combo must list exactly these values, in this order, with no basedata field of the
        // entity among them.
        assertEquals("[id, number, name]", ((ComboEdit) view.getControl("insertfield")).getComboItems().stream().map(i -> i.getValue()).toList().toString());
    }
}
