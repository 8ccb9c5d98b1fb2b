/*
 * Opens the quick approval rule dialog and clicks OK with no rule, which must give a tip and keep
 * the dialog open. It then toggles quickrule to show and hide the billdisable field, and clicks OK
 * again to close the dialog and parse the returned JSON string.
 */
package kd.bos.message.config.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The quick approval rule dialog: a rule is required, the bill list shows for the partial rule, OK returns the rule. */
class YzjQuickAgreePluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void okNeedsARuleAndReturnsItWithItsName() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("msg_yzjquickrule");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());

        view.getControl("btnok").click();
        assertEquals("tip", view.getMessages().get(0).getKind());
        assertFalse(view.isClosed());

        // partdisable shows the bill field and alldisable hides it; the final value is alldisable,
        // so the returned JSON carries the rule but no billdisable key.
        view.getModel().setValue("quickrule", "partdisable");
        assertTrue(view.getControl("billdisable").isVisible());
        view.getModel().setValue("quickrule", "alldisable");
        assertFalse(view.getControl("billdisable").isVisible());

        view.getControl("btnok").click();
        assertTrue(view.isClosed());
        JSONObject back = JSON.parseObject((String) view.getReturnData());
        assertEquals("alldisable", back.getString("quickrule"));
        assertFalse(back.containsKey("billdisable"));
    }
}
