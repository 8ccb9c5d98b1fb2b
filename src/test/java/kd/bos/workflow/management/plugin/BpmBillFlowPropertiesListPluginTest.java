/*
 * Grants the current user a permission row, opens the bpm_billflowproperties list, and clicks its
 * insert button. The first shown form must then be bpm_billflowattrsettings with custom parameter
 * type set to insert. The permission row is deleted in finally whether or not the assertions pass,
 * so the grant does not stay in place for other tests.
 */
package kd.bos.workflow.management.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The business-flow attribute list: with the right, adding opens the business-flow setting page. */
class BpmBillFlowPropertiesListPluginTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void addingOpensTheBusinessFlowSettingPage() {
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        // The grant goes to whichever user the request context holds, which is the same session
        // that opens the list below.
        perm.set("user", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        perm.set("appid", "a479ec06000000ac");
        // The grant is on wf_billsubjectmodel, while the list opened below shows
        // bpm_billflowproperties.
        perm.set("entitynumber", "wf_billsubjectmodel");
        perm.set("permitemid", "47156aff000000ac");
        SaveServiceHelper.save(new DynamicObject[] {perm});
        try {
            ListShowParameter p = new ListShowParameter();
            p.setFormId("bos_list");
            p.setBillFormId("bpm_billflowproperties");
            ListView view = new ListView(p);
            view.bindPlugins();
            assertTrue(view.open());
            view.getControl("toolbarap").itemClick("btninsert", "btninsert");
            // get(0) throws if no form was shown, so a missing right also fails the test here.
            FormShowParameter shown = view.getShownForms().get(0);
            assertEquals("bpm_billflowattrsettings", shown.getFormId());
            assertEquals("insert", shown.getCustomParam("type"));
        } finally {
            DeleteServiceHelper.delete("perm_userperm", new Object[] {perm.getPkValue()});
        }
    }
}
