/*
 * Checks the plug-in class dialog end to end. A bos_devportal_bizapp record with a random key is
 * saved first. The dialog is then opened under the execute-plugin form with a JSON {appid, class}
 * parameter. On open the view must hide one panel, give the class control an item property, and
 * fill class, appid and the app reference. OK must close it and return a JSONObject with the same
 * class and appid.
 */
package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The plug-in class dialog: opened with a stored {appid, class} it shows them and returns them on OK. */
class EvtPluginConfigPluginTest {
    /**
     * Eight hex characters from a random UUID, prefixed with a, so reruns do not clash; for
     * example a plus 3f9c01b2 gives a3f9c01b2.
     */
    private static final String APP = "a" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void openedFromTheExecutePluginFormItShowsAndReturnsTheConfig() {
        // The app row is stored before the dialog opens, because the view is expected to turn
        // appid into a non-null app value.
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", APP);
        app.set("number", APP);
        SaveServiceHelper.save(new DynamicObject[] {app});

        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("evt_pluginconfig");
        // The parent form id is set to the execute-plugin form, and the panel visibility checked
        // below is tested under that parent.
        p.setParentFormId("evt_executeplugin");
        p.setCustomParam("class", "{\"appid\":\"" + APP + "\",\"class\":\"my.Plugin\"}");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());

        assertFalse(view.getControl("flexpanelap1").isVisible());
        assertNotNull(view.getControl("class").getProperties().get("item"));
        assertEquals("my.Plugin", view.getModel().getValue("class"));
        assertEquals(APP, view.getModel().getValue("appid"));
        assertNotNull(view.getModel().getValue("app"));

        view.getControl("btnok").click();
        // The result is cast to JSONObject, so the dialog returns the config as an object, not as
        // a string.
        JSONObject back = (JSONObject) view.getReturnData();
        assertEquals("my.Plugin", back.get("class"));
        assertEquals(APP, back.get("appid"));
        assertTrue(view.isClosed());
    }
}
