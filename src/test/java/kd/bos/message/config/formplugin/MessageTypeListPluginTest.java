/*
 * Saves two message types, one marked as preset and one not, then opens the generic list form
 * bound to the message type entity. It clicks each row in turn and reads whether the delete
 * toolbar item is enabled. Click order matters, because the second click must turn delete back on
 * after the first turned it off.
 */
package kd.bos.message.config.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The message type list: clicking a preset type disables delete, clicking another enables it again. */
class MessageTypeListPluginTest {
    /**
     * Eight hex characters of a random UUID suffix every number, so repeated runs against the same
     * database do not collide on an existing type number.
     */
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Builds and saves one type and returns its primary key, which the list rows are then selected
     * by.
     */
    private static Object type(String number, boolean preset) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("msg_type");
        t.set("number", number);
        t.set("name", new OrmLocaleValue("Type " + number));
        t.set("ispreinsdata", preset);
        SaveServiceHelper.save(new DynamicObject[] {t});
        return t.getPkValue();
    }

    @Test
    void rowClickTurnsDeleteOffForPresetTypesOnly() {
        Object preset = type("p" + KEY, true);
        Object own = type("o" + KEY, false);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("msg_type");
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());

        view.clickRow(new ListSelectedRow(preset));
        assertFalse(view.getControl("baritedelete").isEnable());
        view.clickRow(new ListSelectedRow(own));
        assertTrue(view.getControl("baritedelete").isEnable());
    }
}
