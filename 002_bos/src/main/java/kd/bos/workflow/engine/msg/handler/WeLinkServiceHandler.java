package kd.bos.workflow.engine.msg.handler;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkMessageInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoType;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;
import kd.bos.workflow.engine.msg.util.welink.WeLinkHandleUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * WeLink 渠道：待办按收件人推送到 WeLink（每人一条，记入 msg_welinktodo，处理、删除时按建时的应用配置撤下），
 * 消息推送到渠道配置的公众号。收件人取用户的 WeLink 账号（t_bas_immapping 类型 5）；渠道未启用时不发。
 */
public class WeLinkServiceHandler extends AbstractMessageServiceHandler {

    public static final String TYPE = WeLinkHandleUtil.WELINK;

    /**
     * Picks the WeLink mapping among each user's ids when getOpenIds and openIds resolve
     * recipients.
     */
    private static final int WELINKTYPEID = 5;

    private static final String MSGWELINKTODO = "msg_welinktodo";

    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        MessageServiceUtil.updateToDoMsgContent(config, info);
        MsgChannelInfo channel = MsgServiceCache.getMsgChannel(TYPE);
        // A missing channel or app config gives an empty object, so corpid, appid, appname and
        // appsecret are saved as null instead of failing here.
        JSONObject cfg = channel == null || channel.getMobileappconfig() == null ? new JSONObject()
            : JSONObject.parseObject(channel.getMobileappconfig());
        for (ToDoInfo todo : YunzhijiaToDoUtil.rebuildToDoInfo(info)) {
            for (MessageUser user : DingdingCommonUtil.getOpenIds(todo.getUserIds(), WELINKTYPEID)) {
                WeLinkTodoInfo weLinkTodo = new WeLinkTodoInfo();
                // The WeLink task id joins task and user, so each recipient gets an id of its own:
                // task 1001 and user 42 give "1001_42". endToDo rebuilds the same string from the
                // saved row.
                weLinkTodo.setTaskId(todo.getTaskId() + "_" + user.getUserId());
                weLinkTodo.setTitle(todo.getTitle());
                weLinkTodo.setTaskDesc(todo.getContent());
                weLinkTodo.setTaskUrl(todo.getUrl());
                weLinkTodo.setUserId(user.getOpenId());
                weLinkTodo.setTodoType(WeLinkTodoType.CREATE.getNumber());
                // Create passes null as the config argument, whereas endToDo passes the app id,
                // name and secret stored on the row.
                Map<String, Object> res = WeLinkHandleUtil.sendTodo(weLinkTodo, null);
                DynamicObject state = BusinessDataServiceHelper.newDynamicObject(MSGWELINKTODO);
                state.set("taskid", todo.getTaskId());
                state.set("procinstid", ctx.getProcessInstanceId());
                state.set("userid", user.getUserId());
                state.set("openid", user.getOpenId());
                state.set("state", WeLinkTodoType.CREATE.getNumber());
                // Stored as text, so a Boolean reply is saved as "true" or "false".
                state.set("result", String.valueOf(res.get("result")));
                state.set("retries", 0);
                state.set("corpid", cfg.getString("wlcorpid"));
                state.set("appid", cfg.getString("wlappid"));
                state.set("appname", cfg.getString("wlappname"));
                state.set("appsecret", cfg.getString("wlappsecret"));
                state.set("createdate", new Date());
                state.set("modifydate", new Date());
                // Saved before check, so a failed push still leaves a row in CREATE state with
                // result "false", and endToDo's filter will load it later.
                SaveServiceHelper.save(new DynamicObject[]{state});
                check(res, WFErrorCode.weLinkCreateTodoError());
            }
        }
    }

    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        endToDo(info, WeLinkTodoType.DEAL);
    }

    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        endToDo(info, WeLinkTodoType.DELETE);
    }

    /** 撤下任务在收件人处的 WeLink 待办，用建待办时的应用配置 */
    private void endToDo(ToDoInfo info, WeLinkTodoType type) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        DynamicObject[] states = BusinessDataServiceHelper.load(MSGWELINKTODO, "id,taskid,userid,state,result,retries,appid,appname,appsecret,modifydate",
            new QFilter[]{new QFilter("taskid", "=", info.getTaskId()), new QFilter("userid", "in", info.getUserIds()),
                new QFilter("state", "=", WeLinkTodoType.CREATE.getNumber())});
        for (DynamicObject state : states) {
            WeLinkTodoInfo weLinkTodo = new WeLinkTodoInfo();
            weLinkTodo.setTaskId(state.getLong("taskid") + "_" + state.getLong("userid"));
            weLinkTodo.setTodoType(type.getNumber());
            JSONObject cfg = new JSONObject();
            cfg.put("wlappid", state.getString("appid"));
            cfg.put("wlappname", state.getString("appname"));
            cfg.put("wlappsecret", state.getString("appsecret"));
            // Reading the config from the row rather than from the channel keeps the end call on
            // the app that created the to-do, even after the channel config changes.
            Map<String, Object> res = WeLinkHandleUtil.sendTodo(weLinkTodo, cfg.toJSONString());
            // The state moves to DEAL or DELETE and is saved before check, so even after a failed
            // end the row drops out of the CREATE filter and a later endToDo skips it.
            state.set("state", type.getNumber());
            state.set("result", String.valueOf(res.get("result")));
            state.set("modifydate", new Date());
            SaveServiceHelper.save(new DynamicObject[]{state});
            // DEAL picks weLinkDealTodoError; any other type, here DELETE, picks
            // weLinkDeleteTodoError.
            check(res, WeLinkTodoType.DEAL.equals(type) ? WFErrorCode.weLinkDealTodoError() : WFErrorCode.weLinkDeleteTodoError());
        }
    }

    @Override
    public void sendMessage(MessageContext ctx, MessageInfo message) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        for (MessageInfo m : messagesToSend(message)) {
            List<String> openIds = openIds(m.getUserIds(), WELINKTYPEID);
            // A message whose users have no WeLink account throws rather than being skipped.
            if (openIds.isEmpty()) {
                throw new WFMessageServiceException(null, WFErrorCode.weLinkSendMsgError(), "welink userid is blank:" + m.getUserIds());
            }
            WeLinkMessageInfo weLinkMessage = new WeLinkMessageInfo();
            weLinkMessage.setTitle(m.getTitle());
            weLinkMessage.setContent(m.getContent());
            weLinkMessage.setToUserIds(openIds);
            // msgRange is always "0"; url and urlType "html" are set only when a mobile URL is
            // present.
            weLinkMessage.setMsgRange("0");
            if (StringUtils.isNotBlank(m.getMobContentUrl())) {
                weLinkMessage.setUrl(m.getMobContentUrl());
                weLinkMessage.setUrlType("html");
            }
            check(WeLinkHandleUtil.sendMessage(weLinkMessage), WFErrorCode.weLinkSendMsgError());
        }
    }

    private static void check(Map<String, Object> res, ErrorCode code) {
        // Unboxes the reply's result entry as a Boolean; its description becomes the exception
        // text under the given code.
        if (!(Boolean) res.get("result")) {
            throw new WFMessageServiceException(null, code, String.valueOf(res.get("description")));
        }
    }
}
