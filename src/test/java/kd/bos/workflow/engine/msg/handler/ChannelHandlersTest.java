/*
 * Tests the message channels end to end against a local HTTP server that records every request and
 * answers by path. Channels and templates are saved through their editors' BillView, a message is
 * then sent through MessageCenterServiceHelper, and each test reads the recorded requests together
 * with anything the senders wrote to System.err. The tests share static state: the recorded
 * requests, the answers by path, the response status, the server's base URL, and one saved user
 * with a phone number, cloud-hub ids and two IM mappings. Finally blocks undo any change a test
 * makes to the DingTalk domain, the answers or the status.
 */
package kd.bos.workflow.engine.msg.handler;

import static kd.bos.host.TestFlows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.host.Launcher;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** SMS, cloud-hub, DingTalk and WeLink channels saved from the channel editor: a message reaches each sender with the saved settings
 * (an SMS the gateway refuses with an error status is logged as failed);
 * a task's DingTalk to-do finds its bill type's template by name once and then uses the stored one. */
class ChannelHandlersTest {
    /**
     * Each entry is the method, request URI and body text, in arrival order; send and dingTalkToDo
     * clear the list first.
     */
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    /** The stand-in's answer by path; others get {"success":true}. */
    private static final Map<String, String> ANSWERS = new HashMap<>();
    /**
     * The HTTP status sent with every answer; only the failed-SMS case raises it to 503, and it is
     * set back afterwards.
     */
    private static int status = 200;
    private static HttpServer server;
    private static String local;
    /**
     * Generated once; boot saves a bos_user with this id so that messages can address it.
     */
    private static long user = ID.genLongId();

    @BeforeAll
    static void boot() throws Exception {
        Launcher.boot();
        // Port 0 lets the system pick a free port on the loopback address; local below reads the
        // port that was chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            REQUESTS.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Only the path selects the answer, so query strings such as the token's keys do not
            // change it.
            byte[] out = ANSWERS.getOrDefault(ex.getRequestURI().getPath(), "{\"success\":true}").getBytes(StandardCharsets.UTF_8);
            // The length given is the body's byte count, which matches the bytes written before
            // close.
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        local = "http://127.0.0.1:" + server.getAddress().getPort();
        DynamicObject u = BusinessDataServiceHelper.newDynamicObject("bos_user");
        u.set("id", user);
        u.set("enable", true);
        u.set("phone", "13900000001");
        u.set("useropenid", "yzj" + user);
        u.set("eid", "eid" + user);
        SaveServiceHelper.save(new DynamicObject[]{u});
        // Two IM mapping rows give the user the open ids dd plus the id and wl plus the id under
        // two IM types.
        DB.execute(DBRoute.base, "INSERT INTO t_bas_immapping (FIMTypeID, FUserID, FOpenID) VALUES (2, ?, ?), (5, ?, ?)",
            new Object[]{user, "dd" + user, user, "wl" + user});
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** Opens the editor from its form metadata (new when pk is null) and makes the changes. */
    private static BillView open(String formId, Object pk, Object... changes) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        // A null pk opens a new record; any other pk opens the stored record for editing.
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BillView view = new BillView(p);
        view.bindPlugins();
        assertTrue(view.open());
        // The changes come as name and value pairs, so an odd count fails on the missing value.
        for (int i = 0; i < changes.length; i += 2) {
            view.getModel().setValue((String) changes[i], changes[i + 1]);
        }
        return view;
    }

    private static Object save(String formId, Object pk, Object... changes) {
        BillView view = open(formId, pk, changes);
        OperationResult result = view.invokeOperation("save");
        // The view's messages become the failure text, so a refused save shows its reason.
        assertTrue(result.isSuccess(), view.getMessages().toString());
        // The first saved pk is the record's id, whether the record is new or was given.
        return result.getSuccessPkIds().get(0);
    }

    private static String send(String channel, String template) {
        MessageInfo m = new MessageInfo();
        m.setTitle("Hello");
        m.setContent("to " + channel);
        // The message goes to the one saved user through the channel named by notifyType; the
        // template may be null.
        m.setUserIds(List.of(user));
        m.setNotifyType(channel);
        m.setType("message");
        m.setTemplateNumber(template);
        m.setEntityNumber("bos_user");
        m.setBizDataId(1L);
        Map<String, Object> params = new HashMap<>();
        params.put("iscl", false);
        m.setParams(params);
        // Cleared here so the result holds only this send's requests.
        REQUESTS.clear();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The senders' System.err output is captured during the send and the stream is put back in
        // finally, since some checks match log lines rather than requests.
        System.setErr(new PrintStream(log, true));
        try {
            MessageCenterServiceHelper.sendMessage(m);
        } finally {
            System.setErr(err);
        }
        // Joins the text of the request list with the captured log, so one contains check covers
        // both.
        return REQUESTS + log.toString();
    }

    @Test
    void smsMessageCarriesTheSignatureOfItsLanguageAndItsTemplatePluginsContent() {
        // A new SMS channel whose API URL points at the local server; this first signature is
        // saved under the request's language at that point.
        Object sms = save("msg_channel", null, "number", "sms", "name", new OrmLocaleValue("SMS"), "category", "shortMsg", "enable", true,
            "serviceclass", SMSServiceHandler.class.getName(), "smsapiurl", local + "/sms", "smscode", "10725",
            "clientid", "cid", "clientsecret", "cs", "signature", "签名");
        // Saving while en_US is current stores "Sig" as the English item of the localised
        // signature; the language is set back to zh_CN even if the save fails.
        RequestContext.get().setLang(Lang.en_US);
        try {
            save("msg_channel", sms, "signature", "Sig");
        } finally {
            RequestContext.get().setLang(Lang.zh_CN);
        }
        assertEquals("Sig", ((LocaleString) open("msg_channel", sms).getModel().getValue("signature")).getItem("en_US"));
        save("msg_template", null, "number", "smsbiz", "name", new OrmLocaleValue("SmsBiz"), "msgtype", "message", "msgchannel", "sms",
            "msgentity", "evt_automsg", "bizPlugin", "{\"bizPlugin\":\"kd.bos.workflow.message.service.MessageTplBizPluginTest\"}");

        String sent = send("sms", "smsbiz");
        // Back under zh_CN, the form-encoded POST carries the Chinese signature and the saved
        // client id.
        assertTrue(sent.contains("POST /sms ") && sent.contains("signature=" + URLEncoder.encode("签名", StandardCharsets.UTF_8))
            && sent.contains("client_id=cid"), sent);
        // The content from the template's business plugin reaches the body, form-encoded with plus
        // signs for spaces.
        assertTrue(sent.contains("will+replace+tpl+content"), sent);
        // For one send, /sms answers with text and status 503; both are reset in finally.
        ANSWERS.put("/sms", "no balance");
        status = 503;
        try {
            sent = send("sms", "smsbiz");
        } finally {
            ANSWERS.clear();
            status = 200;
        }
        // The refused send must leave a wf_msg_failmessage row for the sms channel whose reason
        // includes the answer text.
        assertTrue(QueryServiceHelper.query("wf_msg_failmessage", "failreason", new QFilter[]{new QFilter("channel", "=", "sms")}).stream()
            .anyMatch(l -> String.valueOf(l.getString("failreason")).contains("no balance")), sent);
    }

    /** Adds a public account through the channel editor's dialog and saves the channel. */
    private static void addPublicAccount(long channel, String account, boolean enable) {
        BillView view = open("msg_channel", channel, "enable", enable);
        // Clicking the add button opens a dialog as the first shown form. Its view is taken from
        // the session by page id, returns the account JSON to the channel editor and closes before
        // the save.
        view.getControl("pubaccaddnew").click();
        IFormView dialog = SessionManager.getCurrent().getView(view.getShownForms().get(0).getPageId());
        dialog.returnDataToParent(account);
        dialog.close();
        assertTrue(view.invokeOperation("save").isSuccess(), view.getMessages().toString());
    }

    @Test
    void cloudHubMessageGoesToTheSavedPublicAccountFromTheMainWorkCircle() {
        try {
            // The first channel gets a plain account and stays disabled; the second is enabled
            // with an account whose API URL is the local server.
            addPublicAccount(475756772099906560L, "{\"pubaccnumber\":\"plain\",\"eid\":\"\"}", false);
            addPublicAccount(788906877554546688L, "{\"pubaccnumber\":\"flowassist\",\"appid\":\"a1\",\"pubaccid\":\"pub1\",\"pubacckey\":\"k\","
                + "\"maineid\":\"m1\",\"eid\":\"\",\"pubaccapiurl\":\"" + local + "/yzj\"}", true);
            String sent = send("yunzhijiaeco", null);
            // The POST must go to /yzj with the account's pubaccid and the user's cloud-hub open
            // id, and must carry maineid m1 as no.
            assertTrue(sent.contains("POST /yzj ") && sent.contains("\"pub\":\"pub1\"") && sent.contains("yzj" + user), sent);
            assertTrue(sent.contains("\"no\":\"m1\""), sent);

            // enabling the other cloud-hub channel switches this one off
            save("msg_channel", 475756772099906560L, "enable", true);
            assertFalse(BusinessDataServiceHelper.loadSingle(788906877554546688L, "msg_channel").getBoolean("enable"));
        } finally {
            // Leaves the first channel disabled again, whatever the assertions did.
            save("msg_channel", 475756772099906560L, "enable", false);
        }
    }

    @Test
    void dingTalkAndWeLinkAskForATokenWithTheSavedApp() {
        String domain = MessageServiceProperties.ddDomain;
        // Points DingTalk calls at the local server; the old domain is put back in finally.
        MessageServiceProperties.ddDomain = local;
        try {
            save("msg_channel", 1900000000000002111L, "enable", true, "corpid", "c1", "agentid", "7", "appkey", "ak1", "appsecret", "as1");
            // DingTalk first asks for a token, passing the saved app key and secret as query
            // parameters.
            assertTrue(send("dingding", null).contains("GET /gettoken?appkey=ak1&appsecret=as1"));
            save("msg_channel", 1900000000000002112L, "enable", true, "wlappid", "wa1", "wlappsecret", "ws1", "wlpubaccid", "wp1");
            // The WeLink address is a fixed host and is not redirected, so this text is matched in
            // the captured log, not in the recorded requests, whose entries carry no host.
            assertTrue(send("welink", null).contains("HTTP POST https://open.welink.huaweicloud.com/api/auth/v2/tickets not sent"));
        } finally {
            MessageServiceProperties.ddDomain = domain;
            // Both channels are disabled again, whatever the assertions did.
            save("msg_channel", 1900000000000002111L, "enable", false);
            save("msg_channel", 1900000000000002112L, "enable", false);
        }
    }

    /** Starts the flow for a new tst_auditbill bill and runs the jobs until its task's DingTalk to-do is stored: the stand-in's calls. */
    private static String dingTalkToDo(String flow) throws InterruptedException {
        REQUESTS.clear();
        // A new bill on each call, so each run creates its own process and task.
        String billId = newBill();
        signal(flow, "tst_auditbill", billId, "1");
        // Waits until a t_wf_msg_dingtodo row exists for a task of this bill; if no task id comes
        // back, the text reads task null, which the caller rejects.
        Long taskId = runJobsUntil(() -> query("select t.fid from t_wf_task t join t_wf_msg_dingtodo d on d.ftaskid = t.fid where t.fbusinesskey = ?", billId));
        return REQUESTS + " task " + taskId;
    }

    @Test
    void dingTalkToDoOfABillWithoutStoredTemplateAsksForItByTheBillsNameThenUsesTheStoredOne() throws Exception {
        String domain = MessageServiceProperties.ddDomain;
        MessageServiceProperties.ddDomain = local;
        // Canned DingTalk answers: a token, the template code PROC-4 by name and by save, a work
        // record, and its task.
        ANSWERS.put("/gettoken", "{\"errcode\":0,\"errmsg\":\"ok\",\"access_token\":\"tok4\",\"expires_in\":7200}");
        ANSWERS.put("/topapi/process/get_by_name", "{\"errcode\":0,\"errmsg\":\"ok\",\"process_code\":\"PROC-4\",\"request_id\":\"r1\"}");
        ANSWERS.put("/topapi/process/save", "{\"errcode\":0,\"errmsg\":\"ok\",\"result\":{\"process_code\":\"PROC-4\"}}");
        ANSWERS.put("/topapi/process/workrecord/create", "{\"errcode\":0,\"errmsg\":\"ok\",\"result\":{\"process_instance_id\":\"dpi-4\"}}");
        ANSWERS.put("/topapi/process/workrecord/task/create", "{\"errcode\":0,\"errmsg\":\"ok\",\"tasks\":[{\"task_id\":40,\"userid\":\"dd\"}]}");
        // Makes the DingTalk channel the task message channel and keeps the old setting for
        // finally.
        String channels = taskMessageChannels(",1900000000000002111,");
        try {
            // Saves corp id c4 and app key ak4; the token request and the stored template are tied
            // to these.
            save("msg_channel", 1900000000000002111L, "enable", true, "corpid", "c4", "agentid", "4", "appkey", "ak4", "appsecret", "as4");
            String flow = deploy("dd" + System.nanoTime(), "钉钉待办", "tst_auditbill", "", shape("Start", "StartSignalEvent", "\"name\":\"开始\"", "f1"),
                shape("f1", "SequenceFlow", "", "UT1"), shape("UT1", "UserTask", "\"name\":\"提交\"," + participant(newUser()), "f2"),
                shape("f2", "SequenceFlow", "", "UT2"), shape("UT2", "AuditTask", "\"name\":\"审批\"," + participant(user)
                    + ",\"decisionOptions\":[{\"number\":\"Consent\",\"name\":\"同意\",\"auditType\":\"approve\",\"defaultDecision\":true}]", "f3"),
                shape("f3", "SequenceFlow", "", "End"), shape("End", "EndNoneEvent", ""));

            String first = dingTalkToDo(flow);
            // With no stored template, the first to-do asks for one by the bill type's name, using
            // the token tok4.
            assertTrue(first.contains("/topapi/process/get_by_name?access_token=tok4 {\"name\":\"审批测试单\"}"), first);
            assertTrue(first.contains("/topapi/process/workrecord/task/create") && !first.contains("task null"), first);
            // The code that DingTalk names is saved again, along with disable_form_edit.
            assertTrue(first.contains("\"process_code\":\"PROC-4\",\"disable_form_edit\""), "the template DingTalk names is saved again: " + first);
            // The stored template is found by entity number and corp id, and its id, template name
            // and entity name are checked together.
            DynamicObject tpl = BusinessDataServiceHelper.loadSingle("wf_msg_dingtpl", "tplid,tplname,entityname",
                new QFilter[]{new QFilter("entitynumber", "=", "tst_auditbill"), new QFilter("corpid", "=", "c4")});
            assertEquals("PROC-4 审批测试单 审批测试单", tpl.getString("tplid") + " " + tpl.getString("tplname") + " " + tpl.getString("entityname"));

            // A second bill of the same type uses the stored template: the task is created with
            // PROC-4, and neither the lookup by name nor the save takes place.
            String second = dingTalkToDo(flow);
            assertTrue(second.contains("/topapi/process/workrecord/task/create") && second.contains("PROC-4"), second);
            assertFalse(second.contains("get_by_name") || second.contains("/topapi/process/save"), second);
        } finally {
            ANSWERS.clear();
            MessageServiceProperties.ddDomain = domain;
            save("msg_channel", 1900000000000002111L, "enable", false);
            // Restores the previous task message channel setting.
            taskMessageChannels(channels);
        }
    }
}
