/*
 * Tests the wf_expressionext list opened in bos_list, filtered to numbers that start with a random
 * KEY plus a per-test prefix, so rows saved by other tests or runs stay out. ext saves an entry
 * with a number, an entity number and a type, and open binds the list plugins and fails if the
 * view will not open. Tests that sign in without rights rely on signBackIn to restore the
 * administrator afterwards.
 */
package kd.bos.workflow.setting.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Launcher;
import kd.bos.host.TestUsers;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The object extension property list hides process and function entries; adding one needs the right. */
class WfExpressionExtPluginTest {
    /**
     * An x followed by the first eight hex characters of a random UUID with its dashes removed,
     * fixed for the whole class.
     */
    private static final String KEY = "x" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static DynamicObject ext(String suffix, String entityNumber, String type) {
        DynamicObject e = BusinessDataServiceHelper.newDynamicObject("wf_expressionext");
        e.set("number", KEY + suffix);
        e.set("entitynumber", entityNumber);
        e.set("type", type);
        SaveServiceHelper.save(new DynamicObject[] {e});
        return e;
    }

    private static ListView open() {
        return open(KEY);
    }

    private static ListView open(String prefix) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_expressionext");
        // A like filter with a trailing %, so the prefix KEY+"h" matches KEY+"ha", "hb" and "hc"
        // but none of the del or upd entries.
        p.getListFilterParameter().getQFilters().add(new QFilter("number", "like", prefix + "%"));
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @AfterEach
    void signBackIn() {
        // Runs after every test, including the one without rights, so the next test starts as
        // administrator.
        TestUsers.signInAsAdministrator();
    }

    @Test
    void processAndFunctionEntriesAreHidden() {
        ext("ha", "bill", "property");
        ext("hb", "process", "property");
        ext("hc", "bill", "function");
        // Of the three h entries, only the bill property is listed; the process-entity row and the
        // function-type row are both hidden.
        DynamicObjectCollection rows = open(KEY + "h").loadData(0, 20);
        assertEquals(1, rows.size());
        assertEquals(KEY + "ha", rows.get(0).getString("number"));
    }

    @Test
    void addingAnEntryNeedsTheRight() {
        TestUsers.signInWithoutRights();
        ListView view = open();
        // Without rights, createnew must only post a tip and open no form.
        view.getControl("toolbarap").itemClick("createnew", "createnew");
        assertEquals("tip", view.getMessages().get(0).getKind());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void deletingAnEntryAsksFirstAndKeepsPresetOnes() {
        Object id = ext("del1", "bill", "property").getPkValue();
        DynamicObject e = ext("del2", "bill", "property");
        // The second entry is saved again as preset data; deleting it must fail with an error and
        // ask no confirmation.
        e.set("ispreinsdata", true);
        SaveServiceHelper.save(new DynamicObject[] {e});
        // A permission row for the current user on wf_expressionext with fixed app and permission
        // item ids, saved before the list opens.
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        perm.set("user", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        perm.set("appid", "a479ec06000000ac");
        perm.set("entitynumber", "wf_expressionext");
        perm.set("permitemid", "4715e1f1000000ac");
        SaveServiceHelper.save(new DynamicObject[] {perm});

        ListView view = open(KEY + "del");
        view.clickRow(new ListSelectedRow(e.getPkValue()));
        view.getControl("toolbarap").itemClick("delete", "delete");
        assertEquals("error", view.getMessages().get(0).getKind());
        assertTrue(view.getConfirmations().isEmpty());

        view.clickRow(new ListSelectedRow(id));
        view.getControl("toolbarap").itemClick("delete", "delete");
        // The ordinary entry is only removed once the deleteCallback confirmation is answered Yes.
        view.answerConfirm("deleteCallback", MessageBoxResult.Yes, null);
        assertFalse(QueryServiceHelper.exists("wf_expressionext", id));
    }

    @Test
    void anEntryIsChangedInItsEditor() {
        DynamicObject e = ext("upd", "bill", "property");
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        perm.set("user", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        perm.set("appid", "a479ec06000000ac");
        perm.set("entitynumber", "wf_expressionext");
        perm.set("permitemid", "4715a0df000000ac");
        SaveServiceHelper.save(new DynamicObject[] {perm});

        ListView view = open(KEY + "upd");
        view.clickRow(new ListSelectedRow(e.getPkValue()));
        view.getControl("toolbarap").itemClick("update", "update");
        // The editor is the form the update button showed, fetched from the current session by its
        // page id.
        FormView editor = (FormView) SessionManager.getCurrent().getView(view.getShownForms().get(0).getPageId());
        assertEquals(KEY + "upd", editor.getModel().getValue("number"));
        // An empty name makes OK post a tip and keep the editor open. With a name set, OK closes
        // it and saves the name to storage.
        editor.getModel().setValue("name", "");
        editor.getControl("btnok").click();
        assertEquals("tip", editor.getMessages().get(0).getKind());
        editor.getModel().setValue("name", "Amount");
        editor.getControl("btnok").click();
        assertTrue(editor.isClosed());
        assertEquals("Amount", BusinessDataServiceHelper.loadSingle(e.getPkValue(), "wf_expressionext").getString("name"));
    }
}
