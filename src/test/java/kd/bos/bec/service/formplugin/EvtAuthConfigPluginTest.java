/*
 * Drives the token settings dialog through a headless form view that is opened with a JSON
 * settings string as its custom parameter. OK is pressed twice. The first press, with no token
 * path, must give a tip and leave the dialog open. The second press, after the token path is set,
 * must close it and hand back a map with the original fields plus the token path.
 */
package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The HTTP service's token settings: OK needs the token path, then returns the settings with their extra parameters. */
class EvtAuthConfigPluginTest {
    @BeforeAll
    static void boot() {
        // Runs once before any test, so the host is up before a view is built.
        Launcher.boot();
    }

    @Test
    void okReturnsTheSettingsOnceTheTokenPathIsFilled() {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("evt_authconfig");
        // With certification set to cipher, the test expects the cipher tip to be visible on open;
        // the key authcconfig is used as it stands.
        p.setCustomParam("authcconfig", "{\"certification\":\"cipher\",\"tokenurl\":\"http://localhost/token\","
                + "\"clientid\":\"c1\",\"clientsecret\":\"s1\",\"extparams\":[{\"key\":\"user\",\"value\":\"u1\",\"testvalue\":\"t1\"}]}");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        assertTrue(view.getControl("ciphertip").isVisible());
        assertEquals("c1", view.getModel().getValue("clientid"));

        // No token path is set yet, so OK must stop with a tip message and keep the dialog open.
        view.getControl("btnok").click();
        assertEquals("tip", view.getMessages().get(0).getKind());
        assertFalse(view.isClosed());

        view.getModel().setValue("tokenpath", "data.token");
        view.getControl("btnok").click();
        // Return data is read as a plain Map, and extparams comes back as a list of maps, so the
        // first row's value u1 shows the extra parameters came through.
        Map<?, ?> back = (Map<?, ?>) view.getReturnData();
        assertEquals("data.token", back.get("tokenpath"));
        assertEquals("cipher", back.get("certification"));
        List<?> ext = (List<?>) back.get("extparams");
        assertEquals("u1", ((Map<?, ?>) ext.get(0)).get("value"));
        assertTrue(view.isClosed());
    }
}
