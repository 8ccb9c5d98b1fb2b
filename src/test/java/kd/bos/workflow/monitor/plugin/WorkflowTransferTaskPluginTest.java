package kd.bos.workflow.monitor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireAsyncJobsDueTask;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** The reset-participant dialog: without a receiver it refuses; with one it hands the task over and closes, also from the instance list. */
class WorkflowTransferTaskPluginTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static long newUser() {
        long id = System.nanoTime() % 1_000_000_000L + 7_000_000_000L;
        DB.update(DBRoute.basedata, "insert into t_sec_user (fid, fnumber, fusername, fenable) values (?, ?, ?, '1')",
                new Object[] {id, "u" + id, "u" + id});
        DB.update(DBRoute.basedata, "insert into t_sec_user_l (fpkid, fid, flocaleid, ftruename) values (?, ?, 'zh_CN', ?)",
                new Object[] {"u" + id, id, "用户" + id});
        return id;
    }

    private static Long query(String sql, Object... params) {
        return DB.query(DBRoute.workflow, sql, params, rs -> rs.next() ? rs.getLong(1) : null);
    }

    private static String shape(String id, String stencil, String props, String next) {
        return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"" + stencil + "\"},\"properties\":{" + props + "},"
                + (next == null ? "\"outgoing\":[]}" : id.startsWith("f") ? "\"target\":{\"resourceId\":\"" + next + "\"}}"
                        : "\"outgoing\":[{\"resourceId\":\"" + next + "\"}]}");
    }

    /** Starts a two-step audit flow and returns the id of the task waiting at its second step. */
    private static long runningTask(long approver) throws InterruptedException {
        WorkflowService ws = ServiceFactory.getService(WorkflowService.class);
        ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
                .getProcessEngineConfiguration();
        String key = "wtt" + System.nanoTime();
        String part = "\"participant\":{\"participant\":[{\"type\":\"person\",\"value\":\"" + approver + "\"}]}";
        String json = "{\"resourceId\":\"canvas\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"" + key
                + "\",\"number\":\"" + key + "\",\"name\":\"审批流\",\"processType\":\"AuditFlow\",\"entraBill\":\"tst_auditbill\","
                + "\"bosVersion\":\"2.1.0\"},\"childShapes\":["
                + shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1") + "," + shape("f1", "SequenceFlow", "", "UT1") + ","
                + shape("UT1", "UserTask", "\"name\":\"提交\"," + part, "f2") + "," + shape("f2", "SequenceFlow", "", "UT2") + ","
                + shape("UT2", "UserTask", "\"name\":\"审批\"," + part, "f3") + "," + shape("f3", "SequenceFlow", "", "End") + ","
                + shape("End", "EndNoneEvent", "", null) + "]}";
        ModelEntity model = cfg.getCommandExecutor().execute(ctx -> ctx.getModelEntityManager().create());
        model.setKey(key);
        model.setName("审批流");
        model.setEntraBill("tst_auditbill");
        model.setType("AuditFlow");
        Map<String, Object> resources = new HashMap<>();
        resources.put("graph_json", json);
        ws.getRepositoryService().saveModel(model, resources);
        ws.getRepositoryService().createDeployment().name("test").addString(key + ".bpmn20.json", model.getId(),
                ws.getRepositoryService().getResourceById(model.getBPMNXMLID())).deploy();
        String billId = String.valueOf(System.nanoTime());
        DB.update(DBRoute.basedata, "insert into t_tst_auditbill (fid, fbillno, fbillstatus) values (?, ?, 'B')",
                new Object[] {Long.valueOf(billId), "NO-" + billId});
        Map<String, Object> vars = new HashMap<>();
        vars.put("_businessKey_", billId);
        vars.put("_entityNumber_", "tst_auditbill");
        vars.put("_initiator_", RequestContext.get().getUserId());
        ws.getRuntimeService().signalEventReceived(key, (Long) null, vars);
        Long procInstId = query("select fid from t_wf_execution where fbusinesskey = ? and fparentid = 0", billId);
        Long taskId = null;
        for (int i = 0; i < 100 && taskId == null; i++) {
            new AcquireAsyncJobsDueTask().execute(RequestContext.get(), new HashMap<>());
            Thread.sleep(50);
            taskId = query("select fid from t_wf_task where fprocinstid = ? and ftaskdefid = 'UT2'", procInstId);
        }
        assertNotNull(taskId);
        return taskId;
    }

    private static FormView open(String taskId, String entrance) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("wf_transfertask");
        p.setCustomParam("taskId", taskId);
        p.setCustomParam("entrance", entrance);
        FormView view = new FormView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void confirmWithoutReceiverOrRightIsRefused() {
        FormView view = open("1", null);
        view.getControl("confirmbtn").click();
        assertEquals("tip", view.getMessages().get(0).getKind());
        assertFalse(view.isClosed());

        FormView monitored = open("1", "wf_taskmonitoring");
        monitored.getControl("confirmbtn").click();
        assertEquals("tip", monitored.getMessages().get(0).getKind());
        assertFalse(monitored.isClosed());
    }

    @Test
    void confirmHandsTheTaskToTheChosenUser() throws InterruptedException {
        long approver = newUser();
        long other = newUser();
        long taskId = runningTask(approver);
        FormView view = open(String.valueOf(taskId), null);
        view.getModel().setValue("suggestion", new LocaleString("请处理"));
        view.getModel().setValue("subscribe", Boolean.FALSE);
        view.getModel().setValue("touser", String.valueOf(other));

        view.getControl("confirmbtn").click();
        assertTrue(view.isClosed());
        assertNotNull(view.getReturnData());
        assertEquals(taskId, query("select ftaskid from t_wf_participant where ftaskid = ? and fuserid = ? and ftype = 'participant'",
                taskId, other));
    }

    @Test
    void transferFromTheInstanceListHandsTheInstancesTaskOver() throws InterruptedException {
        long approver = newUser();
        long other = newUser();
        long taskId = runningTask(approver);
        Long procInstId = query("select fprocinstid from t_wf_task where fid = ?", taskId);
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        perm.set("user", BusinessDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getUserId()), "bos_user"));
        perm.set("appid", "a479ec06000000ac");
        perm.set("entitynumber", "wf_execution");
        perm.set("permitemid", "/AGOO46A0IE8");
        SaveServiceHelper.save(new DynamicObject[] {perm});

        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_execution");
        ListView list = new ListView(p);
        list.bindPlugins();
        assertTrue(list.open());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(procInstId));
        list.setSelectedRows(rows);
        list.getControl("toolbarap").itemClick("transfer", "transfer");

        FormView dialog = (FormView) SessionManager.getCurrent().getView(list.getShownForms().get(0).getPageId());
        dialog.getModel().setValue("touser", String.valueOf(other));
        dialog.getControl("confirmbtn").click();
        assertTrue(dialog.isClosed());
        assertEquals(taskId, query("select ftaskid from t_wf_participant where ftaskid = ? and fuserid = ? and ftype = 'participant'",
                taskId, other));
    }
}
