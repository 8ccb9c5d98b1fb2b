/*
 * Opens the wf_weixinreadstate form with a URL-encoded businessUrl twice for the current user:
 * first with no t_bas_immapping row for that user, then after inserting one. Without the row the
 * page opens no URL and stays open. With the row it opens the decoded URL and closes itself. The
 * inserted row is deleted in a finally block.
 */
package kd.bos.workflow.message.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The WeChat Work read-state page: a user with a WeChat Work id is sent on to the decoded business URL. */
class WeixinSetMessageReadStatePluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static FormView open(String url) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_weixinreadstate");
        p.setCustomParam("businessUrl", url);
        p.setCustomParam("msgid", "123");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void userWithAnOpenIdIsSentToTheDecodedUrl() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        FormView noId = open("http%3A%2F%2Fhost%2Fbill%3Fid%3D1");
        assertTrue(noId.getOpenedUrls().isEmpty());
        assertFalse(noId.isClosed());

        String openId = "wx" + System.nanoTime();
        // The open id is unique to this run, so the cleanup deletes only the row inserted here.
        DB.execute(DBRoute.base, "INSERT INTO t_bas_immapping (FIMTypeID, FUserID, FOpenID) VALUES (3, ?, ?)",
                new Object[] {userId, openId});
        try {
            FormView view = open("http%3A%2F%2Fhost%2Fbill%3Fid%3D1");
            assertEquals(List.of("http://host/bill?id=1"), view.getOpenedUrls());
            assertTrue(view.isClosed());
        } finally {
            DB.execute(DBRoute.base, "DELETE FROM t_bas_immapping WHERE FOpenID = ?", new Object[] {openId});
        }
    }
}
