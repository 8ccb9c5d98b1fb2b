/*
 * Saves one preset and one own msg_tplscene row, opens their list, and clicks each row in turn. It
 * checks that the tplscenedelete button follows the clicked row.
 */
package kd.bos.message.config.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The template scene list: a preset scene cannot be deleted, an own one can. */
class MessageTemplateSceneListPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Saves a scene with only the preset flag set and returns its key.
     */
    private static Object scene(boolean preset) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("msg_tplscene");
        s.set("ispreinsdata", preset);
        SaveServiceHelper.save(new DynamicObject[] {s});
        return s.getPkValue();
    }

    @Test
    void rowClickTurnsDeleteOffForPresetScenesOnly() {
        Object preset = scene(true);
        Object own = scene(false);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("msg_tplscene");
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());

        // The preset row is clicked first. The own row's click must then turn delete back on, not
        // merely leave it untouched.
        view.clickRow(new ListSelectedRow(preset));
        assertFalse(view.getControl("tplscenedelete").isEnable());
        view.clickRow(new ListSelectedRow(own));
        assertTrue(view.getControl("tplscenedelete").isEnable());
    }
}
