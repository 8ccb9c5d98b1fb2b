/*
 * Opens the business flow chart form and saves one wf_hiactinst record, then passes that record's
 * id to the plugin's update method. The test checks that the hidden summary panel becomes visible,
 * that a bpm_nodebillinfo form is shown for that id, and that approval records are present and
 * marked for PC. It then checks that the hide icon hides the panel again.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;

/** The business flow chart: clicking a node shows its bill summary and approval records; the hide icon hides them. */
class WorkflowViewBPMFlowchartPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void aNodeShowsItsSummaryAndRecordsUntilHidden() {
        DynamicObject activity = BusinessDataServiceHelper.newDynamicObject("wf_hiactinst");
        // A nanoTime business key makes the record new on each run; only its id is used below.
        activity.set("businessKey", "bk" + System.nanoTime());
        SaveServiceHelper.save(new DynamicObject[] {activity});

        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_viewbpmflowchart");
        FormView view = new FormView(p);
        view.bindPlugins();
        WorkflowViewBPMFlowchartPlugin plugin = DesignerScreens.plugin(view, WorkflowViewBPMFlowchartPlugin.class);
        // The approval record control is taken before opening, and its data is read after the
        // update.
        ApprovalRecord records = view.getControl("approvalrecordap");
        assertTrue(view.open(), view.getMessages().toString());
        assertFalse(view.getControl("summaryandapproval").isVisible());

        String id = String.valueOf(activity.getPkValue());
        // Called directly with the activity id, and the results are checked on the view.
        plugin.updateBillSummaryAndApprovalRecored(id);
        assertTrue(view.getControl("summaryandapproval").isVisible());
        FormShowParameter summary = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("bpm_nodebillinfo", summary.getFormId());
        assertEquals(id, summary.getCustomParam("historicActivityInstanceId"));
        assertNotNull(records.getArData());
        // The isPC parameter is held as a string, so it is compared with "true".
        assertEquals("true", records.getParameters().get("isPC"));

        view.getControl("icon_hide").click();
        assertFalse(view.getControl("summaryandapproval").isVisible());
    }
}
