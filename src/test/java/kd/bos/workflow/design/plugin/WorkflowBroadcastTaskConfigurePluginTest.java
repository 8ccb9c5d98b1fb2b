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
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;

/** The broadcast-task panel: a typed event shows its event picker (never the entity), and the picked event is kept on the node. */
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
        ide(designer).getGraphModel().setProperty(task.getResourceId(), "BroadcastTask", "eventType", "bizEvent");
        FormView config = configure(designer, "BroadcastTask", task.getResourceId());
        assertEquals("wf_broadcasttask", config.getFormShowParameter().getFormId());
        assertTrue(config.getMessages().isEmpty(), config.getMessages().toString());
        assertTrue(config.getControl("eventname").isVisible());
        assertFalse(config.getControl("entityname").isVisible());
        Map<String, Object> picked = new HashMap<>();
        picked.put("number", "evt_" + model.getKey());
        picked.put("name", "单据已审核");
        plugin(config, WorkflowBroadcastTaskConfigurePlugin.class).closedCallBack(new ClosedCallBackEvent(config, "eventname", picked));
        assertEquals("单据已审核", String.valueOf(config.getModel().getValue("eventname")));
        assertEquals("evt_" + model.getKey(), ide(designer).getGraphModel().getProperty(task.getResourceId(), "BroadcastTask", "event"));
    }
}
