/*
 * Opens the designer on a business-flow model, inserts a bill-task node and opens its configure
 * panel. The first test puts decision options on the node before opening, then checks the panel's
 * two sub-pages and its decision text. The second test sets the name on the panel and the number
 * on its first sub-page, saves, reopens the stored model in a new designer and reads both back.
 */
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
import kd.bos.mvc.SessionManager;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** The bill-task panel of a business flow: it opens the bill-task pages and shows the node's decisions and name. */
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
        // The decisions are set in the graph model before the panel opens, so the panel reads them
        // on opening. They show as "{通过,退回}": names in list order, joined by commas inside braces.
        ide(designer).getGraphModel().setProperty(task.getResourceId(), "BillTask", "decisionOptions", decisions);
        FormView config = configure(designer, "BillTask", task.getResourceId());
        assertEquals("wf_billtask_propconf", config.getFormShowParameter().getFormId());
        assertTrue(config.getMessages().isEmpty(), config.getMessages().toString());
        // The sub-pages are known only by their order in the shown forms: index 0 is basic info
        // and index 1 is node control.
        assertEquals("wf_billtask_basicinfo", config.getShownForms().get(0).getFormId());
        assertEquals("wf_billtask_nodecontrol", config.getShownForms().get(1).getFormId());
        assertEquals("{通过,退回}", config.getModel().getValue("decision"));
    }

    @Test
    void theNameSetOnThePanelAndTheNumberOnTheBasicInfoPageShowAgainOnReopening() {
        ModelEntity model = model("bn");
        FormView designer = designer(model, GraphCodecUtils.MODELTYPE_BIZFLOW);
        ide(designer).getGraphModel().getCellProperties(GraphModel.ROOT_ID).put("orgUnitId", "0");
        GraphCell task = insert(designer, "BillTask");
        FormView panel = configure(designer, "BillTask", task.getResourceId());
        panel.getModel().setValue("name", "制单");
        // The number is set on the basic-info page, the panel's first shown form, which is fetched
        // through the session.
        SessionManager.getCurrent().getView(panel.getShownForms().get(0).getPageId()).getModel().setValue("number", "BT01");
        // Save stores the model. The reopened designer reads it back by id from the repository, so
        // only what was saved can show.
        designer.getControl("save").click();

        FormView reopened = designer(ServiceFactory.getService(WorkflowService.class).getRepositoryService().getModel(model.getId()),
                GraphCodecUtils.MODELTYPE_BIZFLOW);
        FormView config = configure(reopened, "BillTask", task.getResourceId());
        assertEquals("制单", config.getModel().getValue("name"));
        IFormView basicInfo = SessionManager.getCurrent().getView(config.getShownForms().get(0).getPageId());
        // The name set on the panel also shows on the basic-info page of the reopened model.
        assertEquals("制单", basicInfo.getModel().getValue("name"));
        assertEquals("BT01", basicInfo.getModel().getValue("number"));
    }
}
