package kd.bos.workflow.design.plugin;

import static kd.bos.workflow.design.plugin.DesignerScreens.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.host.Launcher;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.bpmn.graph.model.GraphCell;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** Rules set in the condition editor on configure pages: a notify node's message rows keep theirs. */
class ConfigureRulesTest {
    private static final RepositoryService REPOSITORY = ServiceFactory.getService(WorkflowService.class).getRepositoryService();

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void notifyRowsKeepTheirRulesThroughSaveAndReopen() throws Exception {
        ModelEntity model = model("nr");
        FormView designer = designer(model);
        GraphCell node = insert(designer, "NotifyTask");
        FormView config = configure(designer, "NotifyTask", node.getResourceId());
        for (int row = 0; row < 2; row++) {
            config.getModel().createNewEntryRow("inmsg");
            ((EntryGrid) config.getControl("inmsg")).rowClick(row);
            ((TextEdit) config.getControl("sv_inmsg_rule")).buttonClick();
            FormView editor = (FormView) kd.bos.mvc.SessionManager.getCurrent().getView(config.getShownForms().get(config.getShownForms().size() - 1).getPageId());
            editor.getModel().setValue("expression", "model.billno == 'R" + row + "'");
            editor.getControl("btnok").click();
            plugin(config, WorkflowMsgNotifyConfigurePlugin.class).closedCallBack(new ClosedCallBackEvent(config, "in_add_participant",
                    Map.of("receivers", "[{\"type\":\"person\",\"value\":\"1\"}]")));
        }
        Map<String, Object> process = ide(designer).getGraphModel().getCellProperties(GraphModel.ROOT_ID);
        process.put("orgUnitId", "0");
        process.put("bosVersion", "2.1.0");
        designer.getControl("save").click();
        assertEquals("success", designer.getMessages().get(designer.getMessages().size() - 1).getKind(), designer.getMessages().toString());

        ModelEntity saved = (ModelEntity) REPOSITORY.getModel(model.getId());
        NotifyTask task = (NotifyTask) DesignerModelUtil.getBpmnModel(REPOSITORY.getResourceById(saved.getBPMNXMLID()).getData())
                .getMainProcess().getFlowElement(node.getResourceId());
        List<MessageSendModel> messages = task.getInMsg();
        assertEquals(2, messages.size());
        assertEquals("model.billno == 'R1'", messages.get(1).getRule().getExpression());
        FormView reopened = configure(designer(saved), "NotifyTask", node.getResourceId());
        assertEquals(2, reopened.getModel().getEntryRowCount("inmsg"));
        assertEquals("model.billno == 'R0'", reopened.getModel().getValue("sv_inmsg_rule", 0));
        assertEquals("model.billno == 'R1'", reopened.getModel().getValue("sv_inmsg_rule", 1));
    }
}
