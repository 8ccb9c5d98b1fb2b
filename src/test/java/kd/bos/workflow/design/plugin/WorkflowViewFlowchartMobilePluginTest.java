/*
 * Opens the mobile flow chart form and asks its plugin for designer data with a nanoTime
 * procInstId, which the test expects to match no instance. The plugin must return null, and the
 * view's first message must be of kind error.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;

/** The mobile flow chart: an instance that cannot be drawn shows the error and gives no data. */
class WorkflowViewFlowchartMobilePluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void anUnknownProcessInstanceShowsTheErrorAndGivesNoData() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_viewflowchartmobile");
        FormView view = new FormView(p);
        view.bindPlugins();
        WorkflowViewFlowchartMobilePlugin plugin = DesignerScreens.plugin(view, WorkflowViewFlowchartMobilePlugin.class);
        // The result of open is not checked here; only the later call is tested.
        view.open();
        Map<String, Object> params = new HashMap<>();
        params.put("procInstId", String.valueOf(System.nanoTime()));
        assertNull(plugin.getDesignerInitData(params));
        assertEquals("error", view.getMessages().get(0).getKind());
    }
}
