/*
 * Drives the broadcast-task configure page from a designer. The first test sets a typed event on
 * the node, so the page shows the event picker and hides the entity, then returns a picked event
 * to it. The second test names a boundary, broadcast, wait and auto node on their pages, picks the
 * auto node's entity, saves, and checks each value on the reopened model.
 */
package kd.bos.workflow.design.plugin;

import static kd.bos.workflow.design.plugin.DesignerScreens.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.Launcher;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * The broadcast-task panel: a typed event shows its event picker (never the entity), and the picked event is kept on the node;
 * the name set on it, on the wait and on the auto node's page, and the auto node's entity show again on reopening.
 */
class WorkflowBroadcastTaskConfigurePluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void theTypedEventIsPickedAndKept() {
        ModelEntity model = model("bc");
        FormView designer = designer(model);
        GraphCell task = insert(designer, "BroadcastTask");
        // eventType is set before the page opens, so the page opens in typed-event mode.
        ide(designer).getGraphModel().setProperty(task.getResourceId(), "BroadcastTask", "eventType", "bizEvent");
        FormView config = configure(designer, "BroadcastTask", task.getResourceId());
        assertEquals("wf_broadcasttask", config.getFormShowParameter().getFormId());
        assertTrue(config.getMessages().isEmpty(), config.getMessages().toString());
        assertTrue(config.getControl("eventname").isVisible());
        assertFalse(config.getControl("entityname").isVisible());
        Map<String, Object> picked = new HashMap<>();
        // Using the model key keeps the event number different for each model.
        picked.put("number", "evt_" + model.getKey());
        picked.put("name", "单据已审核");
        // closedCallBack is called directly with action id "eventname" and the picked map, as if a
        // picker had closed with it. The name goes to the page field and the number to the node's
        // event property.
        plugin(config, WorkflowBroadcastTaskConfigurePlugin.class).closedCallBack(new ClosedCallBackEvent(config, "eventname", picked));
        assertEquals("单据已审核", String.valueOf(config.getModel().getValue("eventname")));
        assertEquals("evt_" + model.getKey(), ide(designer).getGraphModel().getProperty(task.getResourceId(), "BroadcastTask", "event"));
    }

    @Test
    void theNamesSetOnTheBoundaryBroadcastWaitAndAutoPagesAndTheAutoNodesEntityShowAgainOnReopening() {
        ModelEntity model = model("bn");
        FormView designer = designer(model);
        ide(designer).getGraphModel().getCellProperties(GraphModel.ROOT_ID).put("orgUnitId", "0");
        String[] types = {"BoundaryErrorEvent", "BroadcastTask", "WaitTask", "AutoTask"};
        String[] ids = new String[types.length];
        FormView page = null;
        // Each pass inserts one node, opens its page and sets the name "节点" plus the index. page
        // ends as the AutoTask page, which is used below.
        for (int i = 0; i < types.length; i++) {
            ids[i] = insert(designer, types[i]).getResourceId();
            page = configure(designer, types[i], ids[i]);
            page.getModel().setValue("name", "节点" + i);
        }
        // the auto node's page: its entity picked
        page.getControl("entityname").click();
        // The entity picker is the last form the auto node's page showed after the click.
        FormView picker = (FormView) SessionManager.getCurrent().getView(page.getShownForms().get(page.getShownForms().size() - 1).getPageId());
        // Data is returned before the picker closes, so the page receives the picked entity.
        picker.returnDataToParent(Map.of("id", "bos_user", "number", "bos_user", "name", "人员"));
        picker.close();
        designer.getControl("save").click();

        FormView reopened = designer(ServiceFactory.getService(WorkflowService.class).getRepositoryService().getModel(model.getId()));
        for (int i = 0; i < types.length; i++) {
            // page again ends on the AutoTask page, so the entity check below is for the auto
            // node.
            page = configure(reopened, types[i], ids[i]);
            assertEquals("节点" + i, page.getModel().getValue("name"));
        }
        assertEquals("人员", page.getModel().getValue("entityname"));
    }
}
