package kd.bos.host;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.id.ID;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireAsyncJobsDueTask;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/** The engine tests' shared mechanics: users and bills, a flow's graph JSON, saving and deploying it, starting it, its jobs, its DingTalk to-dos. */
public final class TestFlows {
    private TestFlows() {
    }

    /** A new enabled user "u" + id with a zh_CN name. */
    public static long newUser() {
        // Ids fall in 6,000,000,000 to 6,999,999,999. For example, nanoTime 12,345,678,901,234
        // gives 678,901,234 and id 6,678,901,234.
        long id = System.nanoTime() % 1_000_000_000L + 6_000_000_000L;
        DB.update(DBRoute.basedata, "insert into t_sec_user (fid, fnumber, fusername, fenable) values (?, ?, ?, '1')",
                new Object[] {id, "u" + id, "u" + id});
        // The zh_CN name row is keyed by "u" plus the id and points back to the user by fid.
        DB.update(DBRoute.basedata, "insert into t_sec_user_l (fpkid, fid, flocaleid, ftruename) values (?, ?, 'zh_CN', ?)",
                new Object[] {"u" + id, id, "用户" + id});
        return id;
    }

    /** A new submitted bill of tst_auditbill; its id. */
    public static String newBill() {
        String billId = String.valueOf(System.nanoTime());
        // The bill is inserted with status 'B'. Its number is "NO-" plus the same value as its id.
        DB.update(DBRoute.basedata, "insert into t_tst_auditbill (fid, fbillno, fbillstatus) values (?, ?, 'B')",
                new Object[] {Long.valueOf(billId), "NO-" + billId});
        return billId;
    }

    /** A node of the graph JSON going on to the next ones; a SequenceFlow goes to its one target. */
    public static String shape(String id, String stencil, String props, String... next) {
        StringBuilder out = new StringBuilder();
        for (String n : next) {
            // Targets are joined by commas. With no targets the result is "outgoing":[].
            out.append(out.length() == 0 ? "" : ",").append("{\"resourceId\":\"").append(n).append("\"}");
        }
        // props is placed inside the properties braces, so it must be bare key:value pairs.
        // shape("f0","SequenceFlow","","UT1") gives ..."target":{"resourceId":"UT1"}.
        return "{\"resourceId\":\"" + id + "\",\"stencil\":{\"id\":\"" + stencil + "\"},\"properties\":{" + props + "},"
                + (stencil.equals("SequenceFlow") ? "\"target\":" + out : "\"outgoing\":[" + out + "]") + "}";
    }

    public static String person(long user) {
        return "{\"type\":\"person\",\"value\":\"" + user + "\"}";
    }

    /** A node's participant property: the user. */
    public static String participant(long user) {
        return "\"participant\":{\"participant\":[" + person(user) + "]}";
    }

    /** The graph JSON of an audit flow of the bill with extra process properties and the nodes. */
    public static String graph(String key, String name, String bill, String props, String... shapes) {
        // props follows bosVersion directly, so a non-empty value must begin with a comma.
        return "{\"resourceId\":\"canvas\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"process_id\":\"" + key + "\",\"number\":\""
                + key + "\",\"name\":\"" + name + "\",\"processType\":\"AuditFlow\",\"entraBill\":\"" + bill + "\",\"bosVersion\":\"2.1.0\"" + props
                + "},\"childShapes\":[" + String.join(",", shapes) + "]}";
    }

    /** A new, unsaved audit-flow model of the bill. */
    public static ModelEntity model(String key, String name, String bill) {
        ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        // The entity is created through the command executor, so the engine's context is present.
        // It is not saved here.
        ModelEntity model = cfg.getCommandExecutor().execute(ctx -> ctx.getModelEntityManager().create());
        model.setKey(key);
        model.setName(name);
        model.setEntraBill(bill);
        model.setType("AuditFlow");
        return model;
    }

    private static RepositoryService repository() {
        return ServiceFactory.getService(WorkflowService.class).getRepositoryService();
    }

    public static ModelEntity save(ModelEntity model, String graphJson) {
        Map<String, Object> resources = new HashMap<>();
        resources.put("graph_json", graphJson);
        repository().saveModel(model, resources);
        return model;
    }

    /** Deploys the saved model; its key. */
    public static String deploy(ModelEntity model) {
        // The resource is named key + ".bpmn20.json" and filled from the resource the saved
        // model's BPMNXMLID points to, so the model must be saved first.
        repository().createDeployment().name("test").addString(model.getKey() + ".bpmn20.json", model.getId(),
                repository().getResourceById(model.getBPMNXMLID())).deploy();
        return model.getKey();
    }

    /** Saves and deploys the audit flow of the bill with the process properties and nodes; its key. */
    public static String deploy(String key, String name, String bill, String props, String... shapes) {
        return deploy(save(model(key, name, bill), graph(key, name, bill, props, shapes)));
    }

    /** Signals the flow of the key for the bill as the addressing job does. */
    public static void signal(String key, String entity, String billId, String initiator) {
        Map<String, Object> vars = new HashMap<>();
        // These three variables carry the bill, its entity and the initiator to the started flow.
        vars.put("_businessKey_", billId);
        vars.put("_entityNumber_", entity);
        vars.put("_initiator_", initiator);
        ServiceFactory.getService(WorkflowService.class).getRuntimeService().signalEventReceived(key, (Long) null, vars);
    }

    /** The first column of the first row as a long, or null. */
    public static Long query(String sql, Object... params) {
        return DB.query(DBRoute.workflow, sql, params, rs -> rs.next() ? rs.getLong(1) : null);
    }

    /** Runs the scheduled job pick-up until the condition gives a value other than null or false; that value, or the last. */
    public static <T> T runJobsUntil(Supplier<T> condition) throws InterruptedException {
        // At most 100 rounds with 50 ms sleeps, about five seconds plus job time. The condition is
        // checked before each pick-up and once more after the last.
        for (int i = 0; i < 100; i++) {
            T value = condition.get();
            // Boolean false counts as not yet, so a condition may return either a value or a flag.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            new AcquireAsyncJobsDueTask().execute(RequestContext.get(), new HashMap<>());
            Thread.sleep(50);
        }
        return condition.get();
    }

    /** The approval page as the task centre opens it for the user's task to handle; it opens with no message. */
    public static FormView approvalPage(Long taskId, long user) {
        // Leaves the given user as current. agree sets the administrator again.
        RequestContext.get().setUserId(String.valueOf(user));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wf_approvalbill");
        p.setCustomParam("taskId", String.valueOf(taskId));
        p.setCustomParam("type", "toHandle");
        FormView page = new FormView(p);
        page.bindPlugins();
        assertTrue(page.open());
        assertTrue(page.getMessages().isEmpty(), page.getMessages().toString());
        return page;
    }

    /** The user agrees to the task on the approval page; the administrator is the current user again. */
    public static void agree(Long taskId, long user) {
        FormView page = approvalPage(taskId, user);
        page.getModel().setValue("msg_approval", "同意");
        page.getControl("Consent").click();
        assertTrue(page.isClosed(), page.getMessages().toString());
        RequestContext.get().setUserId("1");
    }

    /** Points the "task" message type (made when the host data holds none) at the channels given; the channels it had. */
    public static String taskMessageChannels(String channels) {
        DynamicObject type = BusinessDataServiceHelper.loadSingle("msg_type", "id,number,channels", new QFilter[]{new QFilter("number", "=", "task")});
        if (type == null) {
            type = BusinessDataServiceHelper.newDynamicObject("msg_type");
            type.set("id", ID.genLongId());
            type.set("number", "task");
        }
        String before = type.getString("channels");
        type.set("channels", channels);
        // The type is saved before its cache entry is removed, so the next send reads the new
        // channels.
        SaveServiceHelper.save(new DynamicObject[]{type});
        MsgServiceCacheHelper.removeMessageTypeCache("task");
        return before;
    }

    /** Work run with the DingTalk channel on; its to-do updates come as "<DingTalk task id> <status>", an instance's as "instance <DingTalk instance id> <status>". */
    public interface DingTalkWork {
        void run(List<String> updates) throws Exception;
    }

    /**
     * Runs the work with the task messages sent to DingTalk (a local stand-in answering its calls, and listing a user's
     * to-dos not yet updated) for the users mapped to it (DingTalk user "dd" + id).
     */
    public static void withDingTalk(DingTalkWork work, long... users) throws Exception {
        List<String> updates = new CopyOnWriteArrayList<>();
        Map<String, String> open = new ConcurrentHashMap<>();
        AtomicLong dingTaskIds = new AtomicLong(100);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every call takes the next id from 101 up. Each answer carries a token, so token requests
        // succeed too.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            // If a pattern does not match, replaceAll returns the whole body, so the field then
            // holds the body.
            String status = body.replaceAll("(?s).*\"status\":\"(\\w+)\".*", "$1");
            String user = body.replaceAll("(?s).*\"userid\":\"(\\w+)\".*", "$1");
            long taskId = dingTaskIds.incrementAndGet();
            String answer = "\"result\":{\"process_instance_id\":\"" + taskId + "\"},\"tasks\":[{\"task_id\":" + taskId + "}]";
            if (path.endsWith("task/create")) {
                // A created to-do stays open for its user until an update with its id removes it.
                open.put(String.valueOf(taskId), user);
            } else if (path.endsWith("task/update")) {
                String updated = body.replaceAll("(?s).*\"task_id\":\"?(\\d+).*", "$1");
                open.remove(updated);
                updates.add(updated + " " + status);
            } else if (path.endsWith("workrecord/update")) {
                updates.add("instance " + body.replaceAll("(?s).*\"process_instance_id\":\"([^\"]+)\".*", "$1") + " " + status);
            } else if (path.endsWith("task/query")) {
                // Lists only that user's open to-dos, ordered by id as strings.
                answer = open.entrySet().stream().filter(e -> e.getValue().equals(user)).sorted(Map.Entry.comparingByKey())
                    .map(e -> "{\"task_id\":\"" + e.getKey() + "\",\"instance_id\":\"pi\",\"title\":\"t" + e.getKey() + "\"}")
                    .collect(Collectors.joining(",", "\"result\":{\"has_more\":false,\"list\":[", "]}"));
            }
            byte[] out = ("{\"errcode\":0,\"access_token\":\"t\",\"expires_in\":7200," + answer + "}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        String domain = MessageServiceProperties.ddDomain;
        // Port 0 gives a free port. Sends go to it until the finally block puts the old domain
        // back.
        MessageServiceProperties.ddDomain = "http://127.0.0.1:" + server.getAddress().getPort();
        DynamicObject ding = BusinessDataServiceHelper.loadSingle(1900000000000002111L, "msg_channel");
        // The channel list given is wrapped in commas, the form the type's channels field is set
        // in.
        String channels = taskMessageChannels(",1900000000000002111,");
        try {
            ding.set("enable", true);
            ding.set("corpid", "c1");
            ding.set("agentid", "7");
            // The app key follows the first user, so at least one user must be given.
            ding.set("appkey", "ak" + users[0]);
            ding.set("appsecret", "as1");
            SaveServiceHelper.save(new DynamicObject[]{ding});
            MsgServiceCache.refreshMsgChannelCacheInfo("dingding", false);
            for (long user : users) {
                // Maps each user to the channel's user "dd" plus the id, the value the query path
                // matches on.
                DB.execute(DBRoute.base, "INSERT INTO t_bas_immapping (FIMTypeID, FUserID, FOpenID) VALUES (2, ?, ?)",
                    new Object[]{user, "dd" + user});
            }
            DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("wf_msg_dingtpl");
            tpl.set("entitynumber", "bos_user");
            tpl.set("tplid", "tpl1");
            tpl.set("corpid", "c1");
            tpl.set("agentid", "7");
            SaveServiceHelper.save(new DynamicObject[]{tpl});
            work.run(updates);
        } finally {
            // Undone in order even when the work throws: current user, domain, server, channel
            // disabled and its cache refreshed, then the type's old channels.
            RequestContext.get().setUserId("1");
            MessageServiceProperties.ddDomain = domain;
            server.stop(0);
            ding.set("enable", false);
            SaveServiceHelper.save(new DynamicObject[]{ding});
            MsgServiceCache.refreshMsgChannelCacheInfo("dingding", true);
            taskMessageChannels(channels);
        }
    }
}
