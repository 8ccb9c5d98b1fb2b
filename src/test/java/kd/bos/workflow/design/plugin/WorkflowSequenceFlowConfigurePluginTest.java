package kd.bos.workflow.design.plugin;

import static kd.bos.workflow.design.plugin.DesignerScreens.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.bpmn.graph.model.GraphCell;

/** The sequence-flow panel: the condition opens the rule dialog; a default flow is named "other". */
class WorkflowSequenceFlowConfigurePluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void conditionOpensTheRuleDialogAndTheDefaultFlowIsNamedOther() {
        FormView designer = designer(model("sf"));
        GraphCell flow = cell(designer, "SequenceFlow");
        FormView config = configure(designer, "SequenceFlow", flow.getResourceId());
        assertEquals("wf_sequenceflow", config.getFormShowParameter().getFormId());
        config.getControl("conditionalrule").click();
        FormShowParameter rule = config.getShownForms().get(config.getShownForms().size() - 1);
        assertEquals(flow.getResourceId(), rule.getCustomParam("itemId"));
        assertNotNull(rule.getCloseCallBack());
        config.getModel().setValue("defaultflow", true);
        assertEquals("其他", ide(designer).getGraphModel().getProperty(flow.getResourceId(), "SequenceFlow", "name"));
        assertEquals("其他", config.getModel().getValue("name"));
    }
}
