/*
 * Boots the host once, then drives the msg_channel list through a ListView. Each test saves a
 * channel row, opens the list with that row selected, presses a toolbar item or invokes an
 * operation, and checks both the page messages and the row reloaded from storage. The enabling
 * test runs as a user from TestUsers.signInWithoutRights and grants a permission row partway
 * through. The @AfterEach hook restores the administrator, so a later test never inherits the
 * unprivileged user.
 */
package kd.bos.message.config.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.Launcher;
import kd.bos.host.TestUsers;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The message channel list: enabling needs its right; a preset channel cannot be deleted, another can. */
class MessageChannelListPluginTest {
    /**
     * Eight hex characters of a random UUID, so numbers and names saved here do not clash with
     * rows left by earlier runs against the same database.
     */
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Saves a disabled channel under the given id, or under the id assigned on save when it is
     * null, and returns its key. A null id is concatenated as text: with KEY "ab12cd34" the number
     * is "cab12cd34null".
     */
    private static Object channel(Long id) {
        DynamicObject ch = BusinessDataServiceHelper.newDynamicObject("msg_channel");
        if (id != null) {
            ch.set("id", id);
        }
        ch.set("number", "c" + KEY + id);
        ch.set("name", new OrmLocaleValue("Channel " + KEY));
        ch.set("enable", false);
        return save(ch).getPkValue();
    }

    /**
     * The selection is set after open() succeeds, so it is in place when the toolbar item or
     * operation runs on the returned view.
     */
    private static ListView open(Object channelId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("msg_channel");
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(channelId));
        view.setSelectedRows(rows);
        return view;
    }

    /**
     * Runs even when a test fails, so the user set by signInWithoutRights never leaks into the
     * next test.
     */
    @AfterEach
    void signBackIn() {
        TestUsers.signInAsAdministrator();
    }

    @Test
    void enablingNeedsTheRightAndThenEnablesTheChosenChannel() {
        TestUsers.signInWithoutRights();
        Object id = channel(null);
        ListView refused = open(id);
        // With no right, enabling yields a "tip" message as the first message, and the stored row
        // stays disabled.
        refused.getControl("toolbarap").itemClick("bariteenable", "enable");
        assertEquals("tip", refused.getMessages().get(0).getKind());
        assertFalse(BusinessDataServiceHelper.loadSingle(id, "msg_channel").getBoolean("enable"));

        // Grants the current, unprivileged user the permission item on msg_channel. A fresh view
        // is then opened, so the second click runs against the new grant.
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        perm.set("user", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        perm.set("appid", "18XSXYEL8//U");
        perm.set("entitynumber", "msg_channel");
        perm.set("permitemid", "1RG85SP1YIJ3");
        save(perm);
        ListView view = open(id);
        view.getControl("toolbarap").itemClick("bariteenable", "enable");
        assertEquals("success", view.getMessages().get(0).getKind());
        assertTrue(BusinessDataServiceHelper.loadSingle(id, "msg_channel").getBoolean("enable"));
        // A successful enable clears the selection and refreshes the list exactly once.
        assertTrue(view.getSelectedRows().isEmpty());
        assertEquals(1, view.getRefreshCount());
    }

    @Test
    void deleteRefusesAPresetChannelAndDeletesAnother() {
        // Reuses the row with the fixed id when it is stored, and creates it otherwise, so the
        // test runs on both a fresh and a reused database.
        Object preset = BusinessDataServiceHelper.loadSingle(475773159430184960L, "msg_channel") != null
                ? Long.valueOf(475773159430184960L) : channel(475773159430184960L);
        ListView presetView = open(preset);
        presetView.clickRow(new ListSelectedRow(preset));
        // The row click turns the delete button off. Invoking delete directly still fails, and the
        // row remains stored.
        assertFalse(presetView.getControl("baritedelete").isEnable());
        assertFalse(presetView.invokeOperation("delete").isSuccess());
        assertTrue(BusinessDataServiceHelper.loadSingle(preset, "msg_channel") != null);

        Object id = channel(null);
        ListView view = open(id);
        // A channel without the fixed id deletes, and the page cache entry "channelInfoOfDelete"
        // is empty afterwards.
        assertTrue(view.invokeOperation("delete").isSuccess());
        assertNull(BusinessDataServiceHelper.loadSingle(id, "msg_channel"));
        assertNull(view.getPageCache().get("channelInfoOfDelete"));
    }
}
