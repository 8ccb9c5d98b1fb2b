/*
 * Tests the event service screen. `open` presets the number while the model is initialising, then
 * binds plugins and opens the screen. A stored inner service is expected to open with the save
 * button disabled, and other services with it enabled. Save is expected to refuse a number that
 * starts with a digit.
 */
package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The event service screen: an inner service cannot be saved; a service number is checked on save. */
class BusinessServiceModelPluginTest {
    /**
     * The "s" prefix makes KEY start with a letter, so the ".ok" variant is valid and "9" + KEY is
     * not.
     */
    private static final String KEY = "s" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static FormView open(String number) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("evt_service");
        FormView view = new FormView(p);
        // The number is set between beginInit and endInit, before plugins are bound, so it is
        // already in the model when the screen opens.
        view.getModel().beginInit();
        view.getModel().setValue("number", number);
        view.getModel().endInit();
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    private static void service(String number, boolean inner) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("evt_service");
        s.set("number", number);
        // Each stored service sets only its number and inner flag.
        s.set("innerservice", inner);
        SaveServiceHelper.save(new DynamicObject[] {s});
    }

    @Test
    void anInnerServiceOpensWithSaveDisabled() {
        service(KEY + ".inner", true);
        service(KEY + ".outer", false);
        assertFalse(open(KEY + ".inner").getControl("btnsave").isEnable());
        assertTrue(open(KEY + ".outer").getControl("btnsave").isEnable());
    }

    @Test
    void saveRefusesANumberNotStartingWithALetter() {
        // Opened with an empty number, then given one starting with "9", which save is expected to
        // refuse with a tip.
        FormView view = open("");
        view.getModel().setValue("number", "9" + KEY);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("tip", view.getMessages().get(0).getKind());

        // The number KEY + ".ok" starts with a letter and is expected to save.
        view.getModel().setValue("number", KEY + ".ok");
        assertTrue(view.invokeOperation("save").isSuccess());
    }
}
