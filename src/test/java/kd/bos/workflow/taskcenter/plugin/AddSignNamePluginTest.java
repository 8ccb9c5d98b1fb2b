/*
 * Opens the wf_addsignname form with a node count and a JSON list of names already known, then
 * checks which name fields show and how they are prefilled. It drives the confirm button twice:
 * with the second name empty it must show a tip and stay open, and with both names filled it must
 * close and return them.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The add-sign node names dialog: shows one name field per node; confirm returns the names, refusing an empty one. */
class AddSignNamePluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Builds a locale value carrying only its Chinese text, which is enough for confirm to accept
     * the field.
     */
    private static OrmLocaleValue name(String zh) {
        OrmLocaleValue v = new OrmLocaleValue();
        v.setLocaleValue_zh_CN(zh);
        return v;
    }

    @Test
    void showsTheNodeFieldsAndConfirmReturnsTheNames() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_addsignname");
        // A node count of 2 shows nodename1 and nodename2 and keeps nodename3 hidden.
        p.setCustomParam("nodenum", "2");
        // Only one name is given, so nodename1 is prefilled in both languages and nodename2 starts
        // empty.
        p.setCustomParam("nodenames", "[{\"zh_CN\":\"会审\",\"en_US\":\"Review\"}]");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());

        ILocaleString first = (ILocaleString) view.getModel().getValue("nodename1");
        assertEquals("会审", first.getLocaleValue_zh_CN());
        assertEquals("Review", first.getLocaleValue_en());
        assertTrue(view.getControl("nodename2").isVisible());
        assertFalse(view.getControl("nodename3").isVisible());

        view.getModel().setValue("nodename1", name("会审"));
        // An empty locale value counts as a missing name, so the next confirm must be refused.
        view.getModel().setValue("nodename2", new OrmLocaleValue());
        view.getControl("confirm").click();
        assertEquals("tip", view.getMessages().get(0).getKind());
        assertFalse(view.isClosed());

        view.getModel().setValue("nodename2", name("复核"));
        view.getControl("confirm").click();
        // The returned list follows field order, so index 1 holds nodename2's value.
        List<?> names = (List<?>) view.getReturnData();
        assertEquals(2, names.size());
        assertEquals("复核", ((LocaleString) names.get(1)).getLocaleValue_zh_CN());
        assertTrue(view.isClosed());
    }
}
