package kd.bos.workflow.engine.msg.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.message.api.DingdingMessageInfo;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.service.handler.DingdingHandler;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * 钉钉渠道：待办建为钉钉审批待办（记入 wf_msg_dingtodo），处理、删除时更新其状态并记为已处理；消息发为钉钉工作通知。
 * 收件人取用户的钉钉 openid（t_bas_immapping 类型 2）；渠道未启用时不发。
 */
public class DingdingServiceHandler extends AbstractMessageServiceHandler {

    /**
     * Key passed to WfConfigurationUtil.isEnabled; each public method returns at once when it
     * reports false.
     */
    public static final String TYPE = "dingding";

    /**
     * Selects which of a user's mapped ids getOpenIds and openIds return.
     */
    private static final int DINGDINGTYPEID = 2;

    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        // Runs before rebuildToDoInfo, so the split starts from the content that
        // updateToDoMsgContent set.
        MessageServiceUtil.updateToDoMsgContent(config, info);
        for (ToDoInfo todo : YunzhijiaToDoUtil.rebuildToDoInfo(info)) {
            // Each MessageUser pairs the user id, which is passed to saveDingTodo, with the open
            // id that is sent to DingTalk as the user.
            for (MessageUser user : DingdingCommonUtil.getOpenIds(todo.getUserIds(), DINGDINGTYPEID)) {
                DingdingTodoInfo dingTodo = new DingdingTodoInfo();
                dingTodo.setTitle(todo.getTitle());
                dingTodo.setContent(todo.getContent());
                dingTodo.setUserId(user.getOpenId());
                dingTodo.setTodoUrl(todo.getUrl());
                // the process instance's DingTalk instance, once its first to-do made it
                dingTodo.setProcessInstanceId(DingdingCommonUtil.getDingProcessInstance(ctx.getProcessInstanceId()));
                dingTodo.setTplName(ctx.getEntityName());
                dingTodo.setTplDescription(ctx.getEntityName());
                JSONObject tpl = DingdingCommonUtil.getDingTpl(ctx.getEntityNumber(), ctx.getEntityName());
                // hasTpl is true only for a non-null template whose ishastpl flag is true; then
                // the stored tplid is sent as the process code and saveDingTpl is skipped
                // afterwards.
                boolean hasTpl = tpl != null && tpl.getBooleanValue("ishastpl");
                if (hasTpl) {
                    dingTodo.setHasDingTpl(true);
                    dingTodo.setTplProcessCode(tpl.getString("tplid"));
                } else if (tpl != null) {
                    // a template DingTalk already holds under the bill's name is saved again, not made anew
                    dingTodo.setTplProcessCode(tpl.getString("tplcode"));
                }
                Map<String, Object> res = DingdingHandler.createtodo(dingTodo);
                // Runs both when the lookup returned null and when the flag was false, and passes
                // the reply along with the request.
                if (!hasTpl) {
                    DingdingCommonUtil.saveDingTpl(ctx, dingTodo, res);
                }
                // Saved before check, so a to-do whose call failed is still recorded with its
                // reply before the exception is thrown.
                DingdingCommonUtil.saveDingTodo(ctx.getProcessInstanceId(), todo.getTaskId(), user.getUserId(), dingTodo, res);
                check(res);
            }
        }
    }

    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        // Each stored row supplies the DingTalk process instance id and the task id used in the
        // call.
        JSONArray todos = DingdingCommonUtil.getdingTodoInfo(info);
        List<String> dealt = new ArrayList<>(todos.size());
        for (int i = 0; i < todos.size(); i++) {
            JSONObject todo = todos.getJSONObject(i);
            check(DingdingHandler.dealTodo(todo.getString("processinstanceid"), todo.getLong("taskid")));
            dealt.add(todo.getString("taskid"));
        }
        // Reached only when every call passed: the first failing check throws and leaves the whole
        // batch unmarked. An empty batch still calls updateDingTodo, with an empty list.
        DingdingCommonUtil.updateDingTodo(dealt);
    }

    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        JSONArray todos = DingdingCommonUtil.getdingTodoInfo(info);
        List<String> cancelled = new ArrayList<>(todos.size());
        for (int i = 0; i < todos.size(); i++) {
            JSONObject todo = todos.getJSONObject(i);
            check(DingdingHandler.deleteTodo(todo.getString("processinstanceid"), todo.getLong("taskid")));
            cancelled.add(todo.getString("taskid"));
        }
        // Same rule as in dealToDo: rows are marked only after every delete call has succeeded.
        DingdingCommonUtil.updateDingTodo(cancelled);
    }

    @Override
    public void sendMessage(MessageContext ctx, MessageInfo message) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        for (MessageInfo m : messagesToSend(message)) {
            List<String> openIds = openIds(m.getUserIds(), DINGDINGTYPEID);
            // Unlike to-do creation, where an empty recipient set just makes no call, a message
            // with no mapped recipient throws.
            if (openIds.isEmpty()) {
                throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(), "dingding userid is blank:" + m.getUserIds());
            }
            DingdingMessageInfo notice = new DingdingMessageInfo();
            notice.setTitle(m.getTitle());
            notice.setContent(m.getContent());
            notice.setUserIds(String.join(",", openIds));
            // The notice becomes a link message only when a mobile URL is present; the URL is set
            // either way.
            notice.setLinkMsg(StringUtils.isNotBlank(m.getMobContentUrl()));
            notice.setMsgUrl(m.getMobContentUrl());
            check(DingdingHandler.sendMessage(notice));
        }
    }

    private static void check(Map<String, Object> res) {
        // Expects the reply's result entry to be a Boolean; its description becomes the exception
        // text.
        if (!(Boolean) res.get("result")) {
            throw new WFMessageServiceException(null, WFErrorCode.dingdingMsgError(), String.valueOf(res.get("description")));
        }
    }
}
