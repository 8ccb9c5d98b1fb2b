package kd.bos.workflow.monitor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireAsyncJobsDueTask;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** Terminating from the instance list: after the question, the opinion entered on its page comes back and the instance ends. */
class WorkflowAdminAbandonOptionPluginTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static Long runningInstance() throws InterruptedException {
        WorkflowService ws = ServiceFactory.getService(WorkflowService.class);
        String key = "ab" + System.nanoTime();
        String json = "{\"resourceId\":\"canvas\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"" + key
                + "\",\"number\":\"" + key + "\",\"name\":\"终止\",\"processType\":\"AuditFlow\",\"entraBill\":\"bos_user\",\"bosVersion\":\"2.1.0\"},"
                + "\"childShapes\":[{\"resourceId\":\"S\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
                + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"UT\"}},"
                + "{\"resourceId\":\"UT\",\"stencil\":{\"id\":\"AuditTask\"},\"properties\":{\"name\":\"审批\",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\"}],\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"1\"}]}},\"outgoing\":[{\"resourceId\":\"f2\"}]},"
                + "{\"resourceId\":\"f2\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"E\"}},"
                + "{\"resourceId\":\"E\",\"stencil\":{\"id\":\"EndNoneEvent\"},\"properties\":{},\"outgoing\":[]}]}";
        ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        ModelEntity model = cfg.getCommandExecutor().execute(ctx -> ctx.getModelEntityManager().create());
        model.setKey(key);
        model.setName("终止");
        model.setEntraBill("bos_user");
        model.setType("AuditFlow");
        Map<String, Object> resources = new HashMap<>();
        resources.put("graph_json", json);
        ws.getRepositoryService().saveModel(model, resources);
        ws.getRepositoryService().createDeployment().name(key).addString(key + ".bpmn20.json", model.getId(),
                ws.getRepositoryService().getResourceById(model.getBPMNXMLID())).deploy();
        Map<String, Object> vars = new HashMap<>();
        vars.put("_businessKey_", "1");
        vars.put("_entityNumber_", "bos_user");
        vars.put("_initiator_", "1");
        ws.getRuntimeService().signalEventReceived(key, (Long) null, vars);
        String sql = "select e.fid from t_wf_execution e join t_wf_task t on t.fprocinstid = e.fid join t_wf_procdef d on d.fid = e.fprocdefid where d.fkey = ?";
        for (int i = 0; i < 100 && DB.query(DBRoute.workflow, sql, new Object[] {key}, rs -> !rs.next()); i++) {
            new AcquireAsyncJobsDueTask().execute(RequestContext.get(), new HashMap<>());
            Thread.sleep(50);
        }
        return DB.query(DBRoute.workflow, sql, new Object[] {key}, rs -> rs.next() ? rs.getLong(1) : null);
    }

    @Test
    void theOpinionEnteredComesBackAndTheInstanceIsTerminated() throws InterruptedException {
        Long procInstId = runningInstance();
        assertNotNull(procInstId);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_execution");
        ListView list = new ListView(p);
        list.bindPlugins();
        list.open();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(procInstId));
        list.setSelectedRows(rows);
        list.getControl("toolbarap").itemClick("feiqi", "feiqi");
        list.answerConfirm("feiqi", MessageBoxResult.Yes, null);
        FormShowParameter shown = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("wf_adminabandon_option", shown.getFormId());
        FormView opinion = (FormView) SessionManager.getCurrent().getView(shown.getPageId());
        opinion.getModel().setValue("opinion", "wrong bill");
        opinion.getControl("btnok").click();
        assertEquals("success", list.getMessages().get(list.getMessages().size() - 1).getKind(), list.getMessages().toString());
        String ended = "select fid from t_wf_hiprocinst where fid = ? and fendtime is not null";
        for (int i = 0; i < 100 && DB.query(DBRoute.workflow, ended, new Object[] {procInstId}, rs -> !rs.next()); i++) {
            new AcquireAsyncJobsDueTask().execute(RequestContext.get(), new HashMap<>());
            Thread.sleep(50);
        }
        assertNull(DB.query(DBRoute.workflow, "select fid from t_wf_execution where fid = ?", new Object[] {procInstId}, rs -> rs.next() ? 1 : null));
    }
}
