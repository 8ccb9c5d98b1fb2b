/*
 * Opens the common comment picker, wf_commonapprovalcomment, with three comments, the chosen
 * decision and the decision options. It checks that only comments fitting that decision become
 * rows. It then checks that clicking a row returns that comment to the caller and closes the
 * picker.
 */
package kd.bos.workflow.taskcenter.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The common comment picker: lists the comments of the chosen decision; a clicked row goes back to the parent. */
class CommonApprovalCommentPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * The decision field lists decision numbers separated by commas; an empty one fits every
     * decision.
     */
    private static JSONObject comment(String id, String content, String decision) {
        JSONObject c = new JSONObject();
        c.put("id", id);
        c.put("content", content);
        c.put("decision", decision);
        return c;
    }

    @Test
    void listsMatchingCommentsAndReturnsTheClickedOne() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_commonapprovalcomment");
        p.setCustomParam("auditComments", Arrays.asList(comment("11", "Agreed", "Consent,Reject"),
                comment("12", "Fine by me", ""), comment("13", "No", "Reject")));
        // With "Consent" chosen, comment 11 ("Consent,Reject") and comment 12 (empty) fit, while
        // 13 ("Reject") does not, giving two rows.
        p.setCustomParam("auditNumber", "Consent");
        // The decision options, as the JSON string the picker receives, each with its number and
        // audit type.
        p.setCustomParam("content", "[{\"number\":\"Consent\",\"auditType\":\"approve\"},{\"number\":\"Reject\",\"auditType\":\"reject\"}]");
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());

        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("Fine by me", view.getModel().getValue("auditcomments_content", 1));

        ((EntryGrid) view.getControl("entryentity")).rowClick(1);
        // Clicking row index 1 returns a one-entry map from that comment's id to its content, here
        // 12 to "Fine by me".
        assertEquals(Collections.singletonMap("12", "Fine by me"), (Map<?, ?>) view.getReturnData());
        assertTrue(view.isClosed());
    }
}
