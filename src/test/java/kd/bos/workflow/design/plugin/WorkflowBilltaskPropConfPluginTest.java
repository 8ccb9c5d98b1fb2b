package kd.bos.workflow.design.plugin;

import static kd.bos.workflow.design.plugin.DesignerScreens.configure;
import static kd.bos.workflow.design.plugin.DesignerScreens.designer;
import static kd.bos.workflow.design.plugin.DesignerScreens.ide;
import static kd.bos.workflow.design.plugin.DesignerScreens.insert;
import static kd.bos.workflow.design.plugin.DesignerScreens.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.graph.model.GraphCell;

/** The bill-task panel of a business flow: it opens the bill-task pages and shows the node's decisions. */
class WorkflowBilltaskPropConfPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void openingShowsTheBillTaskPagesAndTheDecisions() {
        FormView designer = designer(model("bt"), GraphCodecUtils.MODELTYPE_BIZFLOW);
        GraphCell task = insert(designer, "BillTask");
        List<Map<String, Object>> decisions = new ArrayList<>();
        decisions.add(Collections.singletonMap("name", "通过"));
        decisions.add(Collections.singletonMap("name", "退回"));
        ide(designer).getGraphModel().setProperty(task.getResourceId(), "BillTask", "decisionOptions", decisions);
        FormView config = configure(designer, "BillTask", task.getResourceId());
        assertEquals("wf_billtask_propconf", config.getFormShowParameter().getFormId());
        assertTrue(config.getMessages().isEmpty(), config.getMessages().toString());
        assertEquals("wf_billtask_basicinfo", config.getShownForms().get(0).getFormId());
        assertEquals("wf_billtask_nodecontrol", config.getShownForms().get(1).getFormId());
        assertEquals("{通过,退回}", config.getModel().getValue("decision"));
    }
}
