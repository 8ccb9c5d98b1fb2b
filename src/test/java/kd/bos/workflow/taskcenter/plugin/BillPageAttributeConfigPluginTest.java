/*
 * Opens wf_billpageattrcfg for a node that names its entity but has no display page chosen. It
 * checks that opening shows exactly one notice of kind "message" asking for a page, and that the
 * form closes itself.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The bill page attribute dialog: opened for a node with no display page chosen, it says so and closes. */
class BillPageAttributeConfigPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void openWithoutADisplayPageAsksForOneAndCloses() {
        // The context gives openPageType "pc" and node properties holding only the entity number
        // and name; leaving out any page setting is the case under test.
        JSONObject context = new JSONObject();
        context.put("openPageType", "pc");
        JSONObject node = new JSONObject();
        node.put("entityNumber", "wf_task");
        node.put("entityName", "Task");
        context.put("nodeProperties", node);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_billpageattrcfg");
        p.setCustomParam("context", context);
        FormView view = new FormView(p);
        view.bindPlugins();
        // The result of open is not asserted, because the form shuts itself down while opening.
        view.open();

        // The message list is the failure text, so a second or missing notice shows what was
        // actually raised.
        assertEquals(1, view.getMessages().size(), String.valueOf(view.getMessages()));
        assertEquals("message", view.getMessages().get(0).getKind());
        assertTrue(view.getMessages().get(0).getText().contains("请选择相关的显示页面"));
        assertTrue(view.isClosed());
    }
}
