/*
 * Opens the mobile app config form with a JSON string passed as the mobileappconfig custom
 * parameter, then checks that both URLs land in the model fields of the same names.
 */
package kd.bos.message.config.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The mobile app config dialog shows the two URLs of the config it is opened with. */
class MobileAppConfigPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void openingFillsBothUrlsFromThePassedConfig() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("msg_appconfig");
        // The JSON keys are the same as the model field keys read back below.
        p.setCustomParam("mobileappconfig", "{\"accrediturl\":\"https://auth.example\",\"pubaccapiurl\":\"https://api.example\"}");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        assertEquals("https://auth.example", view.getModel().getValue("accrediturl"));
        assertEquals("https://api.example", view.getModel().getValue("pubaccapiurl"));
    }
}
