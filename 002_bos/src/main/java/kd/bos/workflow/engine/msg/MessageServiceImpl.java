/*
 * Implements the message service by turning each to-do action into a command executed in the
 * current command context. sendMessage is the exception: it passes a one-item list to the async
 * send helper. Process-instance cleanup calls the DingTalk and WeLink utilities directly. Channel
 * handlers are looked up against the enabled msg_channel rows, which are queried again on every
 * call. Each handler is created by reflection from the configured class, cached per channel key,
 * and given the current config before it is returned.
 */
package kd.bos.workflow.engine.msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.engine.msg.cmd.CreateToDoCmd;
import kd.bos.workflow.engine.msg.cmd.DealToDoCmd;
import kd.bos.workflow.engine.msg.cmd.DeleteDealToDoAndCreateToDoCmd;
import kd.bos.workflow.engine.msg.cmd.DeleteToDoCmd;
import kd.bos.workflow.engine.msg.cmd.MessageScheduleHelper;
import kd.bos.workflow.engine.msg.cmd.SendTextMessageForNodeCmd;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;
import kd.bos.workflow.engine.msg.util.welink.WeLinkCommonUtil;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 消息服务：待办与消息的各动作以命令在当前命令上下文中执行（异步作业方式）；
 * 渠道处理器按已启用渠道（msg_channel）的处理类创建，每个渠道一个。
 */
public class MessageServiceImpl implements MessageService {
    private static final Log logger = LogFactory.getLog(MessageServiceImpl.class);
    /**
     * Cache of handler instances keyed by the channel key as stored in the config, not as the
     * caller spelled it. ConcurrentHashMap.computeIfAbsent creates at most one instance per key
     * even under concurrent lookups.
     */
    private final Map<String, AbstractMessageServiceHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public void createToDo(Long taskId) {
        // Every method here executes its command in Context.getCommandContext(), so it must be
        // called inside a running engine command.
        new CreateToDoCmd(taskId, null, true).execute(Context.getCommandContext());
    }

    @Override
    public void createCoordinateToDo(Long taskId, List<Long> userIds) {
        // The scene code "coordinate" and the listed users go with the task to the command; the
        // transfer variant below differs only in using "transfer".
        new CreateToDoCmd(taskId, null, true, MessageTypeEnum.COORDINATE.getNumber(), userIds).execute(Context.getCommandContext());
    }

    @Override
    public void createTransferToDo(Long taskId, List<Long> userIds) {
        new CreateToDoCmd(taskId, null, true, MessageTypeEnum.TRANSFER.getNumber(), userIds).execute(Context.getCommandContext());
    }

    @Override
    public void deleteToDo(Long taskId, List<Long> userIds) {
        // Defaults for the shorter overloads: check is false unless given, and async is always
        // true.
        deleteToDo(taskId, userIds, false, true);
    }

    @Override
    public void deleteToDo(Long taskId, List<Long> userIds, boolean check) {
        deleteToDo(taskId, userIds, check, true);
    }

    @Override
    public void deleteToDo(Long taskId, List<Long> userIds, boolean check, boolean async) {
        new DeleteToDoCmd(taskId, userIds, async, check).execute(Context.getCommandContext());
    }

    @Override
    public void deleteDealToDoAndCreateToDo(Long taskId) {
        new DeleteDealToDoAndCreateToDoCmd(taskId, true).execute(Context.getCommandContext());
    }

    @Override
    public void dealToDo(TaskInfo task, Long userId) {
        // A single task is always handled with async true; the list form below lets the caller
        // choose.
        new DealToDoCmd(task, userId, true, true).execute(Context.getCommandContext());
    }

    @Override
    public void dealToDo(List<TaskEntity> tasks, Long userId, boolean async) {
        new DealToDoCmd(tasks, userId, async, true).execute(Context.getCommandContext());
    }

    /** 删除流程实例在各渠道留下的待办记录（钉钉、welink） */
    @Override
    public void deleteProcessIntacne(Long processInstanceId) {
        // Only the DingTalk and WeLink records are removed here.
        DingdingCommonUtil.deleteTodoInfoByProcessInstanceId(processInstanceId);
        WeLinkCommonUtil.deleteWeLinkTodoStateByProcessInstanceId(processInstanceId);
    }

    @Override
    public void sendMessage(MessageContext ctx, MessageInfo info) {
        // The async helper takes a list, so the single message is wrapped in a one-item list.
        List<MessageInfo> infos = new ArrayList<>(1);
        infos.add(info);
        MessageScheduleHelper.sendMessageAsync(ctx, infos);
    }

    @Override
    public void sendMessageForNode(DelegateExecution execution, String activityId, List<MessageSendModel> models, String sendEvt) {
        new SendTextMessageForNodeCmd(execution, activityId, models, sendEvt, true).execute(Context.getCommandContext());
    }

    /** 已启用渠道的服务配置 */
    @Override
    public List<MessageServiceConfig> getMessageServiceConfigs() {
        List<MessageServiceConfig> configs = new ArrayList<>();
        // A fresh query on each call: only rows with enable = "1" count, so a disabled channel
        // yields no config.
        for (DynamicObject row : QueryServiceHelper.query("msg_channel", "number,name,serviceclass,isdefault",
                new QFilter[]{new QFilter("enable", "=", "1")})) {
            configs.add(new MessageServiceConfig(row.getString("number"), row.getString("name"), row.getString("serviceclass"),
                row.getBoolean("isdefault")));
        }
        return configs;
    }

    /** 渠道的处理器；渠道未启用或没有处理类时为 null */
    public AbstractMessageServiceHandler getService(String serviceKey) {
        // Matching ignores case and trims the caller's key but not the stored one; for example, "
        // Mail " finds a row whose number is "mail".
        if (serviceKey == null) {
            return null;
        }
        for (MessageServiceConfig config : getMessageServiceConfigs()) {
            if (config.getServiceKey().equalsIgnoreCase(serviceKey.trim())) {
                String clazz = config.getServiceClass();
                // A matching channel with a blank handler class gives null, just like an unknown
                // channel.
                if (clazz == null || clazz.trim().isEmpty()) {
                    return null;
                }
                // A trailing ".java" is dropped, so "a.b.MailHandler.java" is instantiated as
                // "a.b.MailHandler".
                String name = clazz.trim().endsWith(".java") ? clazz.trim().substring(0, clazz.trim().length() - 5) : clazz.trim();
                // The instance is created once for the stored key and reused by later calls.
                AbstractMessageServiceHandler handler = handlers.computeIfAbsent(config.getServiceKey(),
                    k -> (AbstractMessageServiceHandler) ReflectUtil.instantiate(name));
                // Set on every fetch, so the cached handler carries the config just read.
                handler.setConfig(config);
                return handler;
            }
        }
        // Reached when no enabled channel matches; the caller gets null after the log line.
        logger.info(String.format("channel %s is not enabled", serviceKey));
        return null;
    }
}
