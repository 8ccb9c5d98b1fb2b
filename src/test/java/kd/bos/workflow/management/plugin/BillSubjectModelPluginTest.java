/*
 * Opens the bill flow attribute list as a user without rights, clicks the insert toolbar button,
 * and expects a tip message with no form shown. An after-each hook signs the administrator back
 * in, so the restricted session does not carry over into other tests.
 */
package kd.bos.workflow.management.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.host.TestUsers;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/** The bill flow attribute list: adding a setting needs the right. */
class BillSubjectModelPluginTest {
    /**
     * A random b-prefixed eight-character entity number used as the list filter, so the list holds
     * no rows from other data.
     */
    private static final String KEY = "b" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static ListView open() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_billsubjectmodel");
        p.getListFilterParameter().getQFilters().add(new QFilter("entitynumber", "=", KEY));
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @AfterEach
    void signBackIn() {
        TestUsers.signInAsAdministrator();
    }

    @Test
    void addingASettingNeedsTheRight() {
        // Signing in happens before open(), so the list is opened and clicked under the restricted
        // user.
        TestUsers.signInWithoutRights();
        ListView view = open();
        view.getControl("toolbarap").itemClick("btninsert", "btninsert");
        assertEquals("tip", view.getMessages().get(0).getKind());
        assertTrue(view.getShownForms().isEmpty());
    }
}
