package kd.bos.workflow.monitor.plugin;

import static kd.bos.host.TestFlows.newUser;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The DingTalk to-do search: it needs a user with a DingTalk account, and reports a failed query of the DingTalk service. */
class WorkflowSearchDDTaskListPluginTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static String query(DynamicObject user) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("wf_searchddtask");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        view.getModel().setValue("user", user);
        view.getModel().setValue("status", "0");
        view.getControl("btnquery").click();
        assertEquals("error", view.getMessages().get(0).getKind());
        return view.getMessages().get(0).getText();
    }

    @Test
    void aQueryNeedsAUserWithADingTalkAccount() {
        String noUser = query(null);
        long id = newUser();
        DynamicObject user = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, "bos_user");
        String noAccount = query(user);
        DB.update(DBRoute.base, "insert into t_bas_immapping (FIMTypeID, FUserID, FOpenID) values (2, ?, ?)", new Object[] {id, "open" + id});
        String failed = query(user);
        assertTrue(noUser.contains("用户"), noUser);
        assertTrue(noAccount.contains("钉钉"), noAccount);
        assertTrue(failed.contains("errcode:-1"), failed);
    }
}
