package kd.bos.workflow.engine.msg.util.yzj;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoProperty;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * 云之家待办与消息的公共方法：接收人按工作圈分组、待办的生成/处理/删除/核对请求、HTTP 调用
 */
public class YunzhijiaCommonUtil {
    private static final Log logger = LogFactory.getLog(YunzhijiaCommonUtil.class);

    /** 接收人按所属工作圈（eid）分组；没有 openid 的用户不在其中 */
    public static Map<String, List<MessageUser>> getMessageUserGroupByEid(List<Long> userIds) {
        Map<String, List<MessageUser>> ret = new LinkedHashMap<>();
        for (MessageUser user : YunzhijiaToDoUtil.getMessageUsers(userIds)) {
            if (user.getOpenId() == null || user.getOpenId().isEmpty()) {
                continue;
            }
            String eid = user.getEid() == null ? "" : user.getEid();
            ret.computeIfAbsent(eid, k -> new ArrayList<>()).add(user);
        }
        return ret;
    }

    /**
     * Same grouping and key order as getMessageUserGroupByEid, keeping only each user's openid, so
     * every openid in it is non-empty.
     */
    public static Map<String, List<String>> getUserOpenIdsGroupByEid(List<Long> userIds) {
        Map<String, List<String>> ret = new LinkedHashMap<>();
        for (Map.Entry<String, List<MessageUser>> e : getMessageUserGroupByEid(userIds).entrySet()) {
            List<String> openIds = new ArrayList<>();
            for (MessageUser u : e.getValue()) {
                openIds.add(u.getOpenId());
            }
            ret.put(e.getKey(), openIds);
        }
        return ret;
    }

    /**
     * Keeps the list's order and size; a null user id is copied as null.
     */
    public static List<Long> getUserIds(List<MessageUser> users) {
        List<Long> ret = new ArrayList<>(users.size());
        for (MessageUser u : users) {
            ret.add(u.getUserId());
        }
        return ret;
    }

    /**
     * Both null and 0 count as missing and throw WFMessageServiceException.
     */
    public static void checkTaskId(Long taskId) {
        if (taskId == null || taskId == 0L) {
            throw new WFMessageServiceException("taskId of yunzhijia todo is empty");
        }
    }

    /**
     * The create, update and check entry points all call pushToDo the same way; only the state the
     * caller passes changes the outcome.
     */
    public static void createUserToDo(MessageContext ctx, ToDoInfo info, YzjToDoState state, String type) {
        pushToDo(ctx, info, state, type);
    }

    public static void updateUserToDo(MessageContext ctx, ToDoInfo info, YzjToDoState state, String type) {
        pushToDo(ctx, info, state, type);
    }

    public static void checkUserToDo(MessageContext ctx, ToDoInfo info, YzjToDoState state, String type) {
        pushToDo(ctx, info, state, type);
    }

    /** 每个接收人一次请求；成功与失败的接收人分别记入云之家待办状态表 */
    private static void pushToDo(MessageContext ctx, ToDoInfo info, YzjToDoState state, String type) {
        List<YzjToDoProperty> success = new ArrayList<>();
        List<YzjToDoProperty> fail = new ArrayList<>();
        // One property per recipient; each one gets its own token and its own request.
        for (YzjToDoProperty prop : YunzhijiaToDoUtil.transformToDo(ctx, info, state, type)) {
            JSONObject body = YunzhijiaToDoUtil.buildYzjBodyData(info, prop, null, state, type);
            JSONObject result;
            try {
                result = sendHttpRequest(prop, body, state, type);
            } catch (WFMessageServiceException e) {
                result = failure(e.getMessage());
            }
            // A null reply, or one without success set to true, counts as a failure.
            if (result != null && result.getBooleanValue("success")) {
                success.add(prop);
            } else {
                fail.add(prop);
            }
        }
        YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, success, fail, state, type);
        if (!fail.isEmpty()) {
            throw new WFMessageServiceException(String.format("yunzhijia todo %s failed for %s users", state.getNumber(), fail.size()));
        }
    }

    /** 向云之家发送待办请求：生成用 createUrl，处理/删除用 handleUrl，核对用 checkUrl，先按 authUrl 取令牌 */
    public static JSONObject sendHttpRequest(YzjToDoProperty prop, JSONObject body, YzjToDoState state, String type) {
        String url;
        // INIT also falls through to handleUrl, since it is neither CREATE nor CHECK.
        if (state == YzjToDoState.CREATE) {
            url = prop.getCreateUrl();
        } else if (state == YzjToDoState.CHECK) {
            url = prop.getCheckUrl();
        } else {
            url = prop.getHandleUrl();
        }
        // Type "yunzhijia" takes appSecret and any other type takes ecoSecret; a token failure
        // throws out of this method.
        String token = getAccessToken(prop.getAuthUrl(), prop.getAppId(), "yunzhijia".equals(type) ? prop.getAppSecret() : prop.getEcoSecret(),
            prop.getEid());
        // The token is appended as a query parameter: an address without "?" gets "?accessToken=",
        // and one that already has a query gets "&accessToken=".
        return doPost(url + (url.contains("?") ? "&" : "?") + "accessToken=" + token, body, null);
    }

    /**
     * Posts appId, secret, eid and the current time to authUrl and returns data.accessToken; a
     * reply without it throws, with the reply's JSON in the message.
     */
    private static String getAccessToken(String authUrl, String appId, String secret, String eid) {
        JSONObject body = new JSONObject();
        body.put("appId", appId);
        body.put("secret", secret);
        body.put("eid", eid);
        body.put("timestamp", System.currentTimeMillis());
        // A null or empty eid asks for "app" scope and any other eid asks for "team";
        // updateToDoState and getCheckTodoResult pass null, so they get "app".
        body.put("scope", eid == null || eid.isEmpty() ? "app" : "team");
        JSONObject res = doPost(authUrl, body, null);
        JSONObject data = res == null ? null : res.getJSONObject("data");
        if (data == null || data.getString("accessToken") == null) {
            throw new WFMessageServiceException("yunzhijia access token not obtained: " + (res == null ? "" : res.toJSONString()));
        }
        return data.getString("accessToken");
    }

    /** 按指定应用处理某人的待办（state 为 deal/delete） */
    public static JSONObject updateToDoState(String appId, String appSecret, String taskId, String openId, YzjToDoState state, String type) {
        JSONObject body = new JSONObject();
        body.put("sourcetype", appId);
        body.put("sourceitemid", taskId);
        JSONArray openIds = new JSONArray();
        openIds.add(openId);
        body.put("openids", openIds);
        // DEAL sets "done" to 1; any other state, DELETE included, sets "delete" to 1.
        body.put(state == YzjToDoState.DEAL ? "done" : "delete", 1);
        String url = WfConfigurationUtil.getHandleTodoUrl(type, "flowassist", null);
        try {
            // Token and request failures come back as {"success":false,"error":...} instead of an
            // exception.
            String token = getAccessToken(WfConfigurationUtil.getAuthURL(type, "flowassist", null), appId, appSecret, null);
            return doPost(url + "?accessToken=" + token, body, null);
        } catch (WFMessageServiceException e) {
            return failure(e.getMessage());
        }
    }

    /** 核对某人在云之家上的待办状态 */
    public static JSONObject getCheckTodoResult(String taskId, String openId, String appId, String appSecret, String type) {
        JSONObject body = new JSONObject();
        body.put("sourcetype", appId);
        body.put("sourceitemid", taskId);
        // A single openid field, where updateToDoState sends an openids array.
        body.put("openid", openId);
        try {
            String token = getAccessToken(WfConfigurationUtil.getAuthURL(type, "flowassist", null), appId, appSecret, null);
            return doPost(WfConfigurationUtil.getCheckTodoUrl(type, "flowassist", null) + "?accessToken=" + token, body, null);
        } catch (WFMessageServiceException e) {
            return failure(e.getMessage());
        }
    }

    /** 消息链接补上云之家打开所需的参数（轻应用与来源） */
    public static void embellishTodoUrl(ToDoInfo todo, MessageInfo message, String type) {
        String appId = WfConfigurationUtil.getLightAppId(type, "flowassist", null);
        if (message != null) {
            message.setContentUrl(appendApp(message.getContentUrl(), appId));
            message.setMobContentUrl(appendApp(message.getMobContentUrl(), appId));
        }
        if (todo != null) {
            todo.setUrl(appendApp(todo.getUrl(), appId));
        }
    }

    private static String appendApp(String url, String appId) {
        // Leaves the link as it is when it is empty, when the app id is null, or when lappName is
        // already present, so calling twice adds it once. Example: "/page?id=1" with app A becomes
        // "/page?id=1&lappName=A".
        if (url == null || url.isEmpty() || appId == null || url.contains("lappName=")) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "lappName=" + appId;
    }

    /** 传阅消息在云之家上标记为已读；发往云之家（新）渠道流程助手公众号的接口地址，未配置时不发 */
    public static void setCopyMsgRead(Object[] msgIds) {
        String url = WfConfigurationUtil.getPubMessageUrl("yunzhijiaup", "flowassist", null);
        if (url == null || url.isEmpty() || msgIds == null || msgIds.length == 0) {
            logger.info("setCopyMsgRead: no read address or no message");
            return;
        }
        JSONObject body = new JSONObject();
        JSONArray ids = new JSONArray();
        // Every id is sent as text, whatever its type.
        for (Object id : msgIds) {
            ids.add(String.valueOf(id));
        }
        body.put("msgIds", ids);
        // The reply is ignored; a transport failure still throws from doPost to the caller.
        doPost(url, body, null);
    }

    /**
     * Decodes URL escapes as UTF-8, so "a%20b" and "a+b" both become "a b"; null stays null, and a
     * malformed escape such as "%zz" returns the input unchanged.
     */
    public static String decode(String value) {
        try {
            return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    /** 渠道未配置（没有地址）时答失败，不发请求 */
    public static JSONObject doPost(String url, JSONObject body, Map<String, String> headers) {
        if (url == null || url.isEmpty()) {
            return failure("no yunzhijia address: the channel is not set up");
        }
        HttpPost post = new HttpPost(url);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                // Headers are set in map order, each replacing any earlier header with the same
                // name.
                post.setHeader(h.getKey(), h.getValue());
            }
        }
        // A null body is sent as the empty JSON object "{}".
        post.setEntity(new StringEntity(body == null ? "{}" : body.toJSONString(), ContentType.APPLICATION_JSON));
        // A new client is made per call; try-with-resources closes the response and the client
        // even when parsing fails.
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse resp = client.execute(post)) {
            return JSONObject.parseObject(EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.info(String.format("yunzhijia post to %s failed: %s", url, e.getMessage()));
            // Any failure, from connection to JSON parsing, is logged at info level and rethrown
            // as WFMessageServiceException carrying only the message.
            throw new WFMessageServiceException(e.getMessage());
        }
    }

    /**
     * The same shape doPost returns for a missing address, so pushToDo's success check treats both
     * cases alike.
     */
    private static JSONObject failure(String error) {
        JSONObject res = new JSONObject();
        res.put("success", false);
        res.put("error", error);
        return res;
    }
}
