/*
 * Exercises the service plug-in picker. It opens with a JSON config naming a class and shows an
 * evt_pluginconfig page as its first shown form. One test edits that embedded page: an empty class
 * must make OK give a tip and keep the picker open, while a filled class closes it. It then
 * returns type class with a value that is itself a JSON string holding the class. The other test
 * presses register, sends a ClassName back from the ide_registerplugin page and checks the
 * picker's own fields.
 */
package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Launcher;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/** The service plug-in picker: OK returns the embedded page's class; registering a class fills it in. */
class PluginscfgPluginTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Each test gets a fresh picker preloaded with class old.P and an empty scriptid.
     */
    private static FormView open() {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("evt_pluginscfg");
        p.setCustomParam("config", "{\"value\":\"old.P\",\"type\":\"class\",\"scriptid\":\"\"}");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void okReturnsTheEmbeddedClassAndRefusesAnEmptyOne() {
        FormView view = open();
        assertEquals("old.P", view.getModel().getValue("class"));
        // Index 0 is the embedded config page opened with the picker, and the session lookup by
        // page id gives the live child view to edit.
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("evt_pluginconfig", shown.getFormId());
        IFormView child = SessionManager.getCurrent().getView(shown.getPageId());
        assertEquals("old.P", child.getModel().getValue("class"));
        child.getModel().setValue("appid", "app1");
        // appid is filled but class is emptied, which is the case OK must refuse.
        child.getModel().setValue("class", "");

        view.getControl("btnok").click();
        assertEquals("tip", view.getMessages().get(0).getKind());
        assertFalse(view.isClosed());

        child.getModel().setValue("class", "new.P");
        view.getControl("btnok").click();
        JSONObject back = (JSONObject) view.getReturnData();
        assertEquals("class", back.get("type"));
        // value is a JSON string, not an object, so it is parsed again before class is read.
        assertEquals("new.P", JSONObject.parseObject((String) back.get("value")).get("class"));
        assertTrue(view.isClosed());
    }

    @Test
    void aRegisteredClassFillsTheClassAndClearsTheScript() {
        FormView view = open();
        view.getModel().setValue("scriptid", "s1");
        view.getControl("advcontoolbarap").itemClick("register", "register");
        // Index 1, because the embedded page already holds index 0.
        FormShowParameter shown = view.getShownForms().get(1);
        assertEquals("ide_registerplugin", shown.getFormId());
        IFormView child = SessionManager.getCurrent().getView(shown.getPageId());
        Map<String, Object> ret = new HashMap<>();
        ret.put("ClassName", "reg.P");
        // Acts as the register page: it returns a map with ClassName and then closes. After that
        // the picker must show class reg.P and type class, and scriptid must go from s1 to empty.
        child.returnDataToParent(ret);
        child.close();
        assertEquals("reg.P", view.getModel().getValue("class"));
        assertEquals("class", view.getModel().getValue("type"));
        assertEquals("", view.getModel().getValue("scriptid"));
    }
}
