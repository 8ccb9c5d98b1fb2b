/*
 * Checks the delete rule on the event definition list. A helper saves an evt_event row with the
 * preset and modified flags it is given and returns its key, and the list opens over evt_event.
 * Selecting a row that is both preset and modified must disable the delete button, make the delete
 * operation fail with a tip, and leave the row stored. Selecting an ordinary row must enable
 * delete and remove it.
 */
package kd.bos.bec.subscription.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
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

/** The event definition list: a preset event that was modified cannot be deleted; another can. */
class BecEventListPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Both rows share the number ev.list, so the test tells them apart only by primary key.
     */
    private static Object event(boolean preset, boolean modified) {
        DynamicObject e = BusinessDataServiceHelper.newDynamicObject("evt_event");
        e.set("number", "ev.list");
        e.set("ispreinsdata", preset);
        e.set("ismodified", modified);
        SaveServiceHelper.save(new DynamicObject[] {e});
        return e.getPkValue();
    }

    private static ListView open() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("evt_event");
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void aModifiedPresetEventIsKeptAndAnOrdinaryOneDeleted() {
        Object preset = event(true, true);
        ListView view = open();
        // Each row is clicked before its button state is checked and delete is run, so both act on
        // that row.
        view.clickRow(new ListSelectedRow(preset));
        assertFalse(view.getControl("bardelete").isEnable());
        assertFalse(view.invokeOperation("delete").isSuccess());
        assertEquals("tip", view.getMessages().get(0).getKind());
        // Loading by key afterwards shows that the refused delete left the row in place.
        assertNotNull(BusinessDataServiceHelper.loadSingle(preset, "evt_event"));

        Object plain = event(false, false);
        view.clickRow(new ListSelectedRow(plain));
        assertTrue(view.getControl("bardelete").isEnable());
        assertTrue(view.invokeOperation("delete").isSuccess());
        // The ordinary row is gone once delete succeeds, so loading it gives null.
        assertNull(BusinessDataServiceHelper.loadSingle(plain, "evt_event"));
    }
}
