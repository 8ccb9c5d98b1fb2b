/*
 * Base class of a message channel. Subclasses implement the four to-do and message actions for
 * their channel. The channel's configuration is set on the shared instance by
 * MessageServiceImpl.getService each time the handler is fetched. The optional hooks (checking
 * to-dos, ending a process instance, synchronous sending, periodic checking) do nothing or answer
 * false unless a channel overrides them. messagesToSend and openIds are helpers that subclasses
 * use to prepare content and recipients.
 */
package kd.bos.workflow.engine.msg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * 消息渠道处理器：把消息与待办（新建、处理、删除、核对）送到一个渠道。
 * 渠道配置由消息服务在取得处理器时设入。
 */
public abstract class AbstractMessageServiceHandler {

    /**
     * Replaced on every getService call, because one handler instance is kept per channel key; it
     * therefore holds the channel row as read at the latest fetch.
     */
    protected MessageServiceConfig config;

    public MessageServiceConfig getConfig() {
        return config;
    }

    public void setConfig(MessageServiceConfig config) {
        this.config = config;
    }

    public abstract void createToDo(MessageContext ctx, ToDoInfo info);

    public abstract void dealToDo(MessageContext ctx, ToDoInfo info);

    public abstract void deleteToDo(MessageContext ctx, ToDoInfo info);

    public abstract void sendMessage(MessageContext ctx, MessageInfo message);

    /** The messages a channel sends for one message, its content made for the channel; one with no content is an error. */
    protected List<MessageInfo> messagesToSend(MessageInfo message) {
        // The template content is filled in for this channel's configuration before the message is
        // rebuilt, so the blank check below sees the filled content.
        MessageServiceUtil.updateToDoMsgContent(config, message);
        List<MessageInfo> messages = YunzhijiaToDoUtil.rebuildMessage(message);
        // When the rebuilt list is blank, a WFMessageServiceException is thrown and nothing is
        // sent.
        if (MessageUtils.isBlankMessage(messages)) {
            throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
        }
        return messages;
    }

    /** The channel accounts (open ids) of the users, by the IM type of the host's user mapping. */
    protected static List<String> openIds(List<Long> userIds, int imType) {
        List<String> openIds = new ArrayList<>();
        // One open id per MessageUser returned for the ids, in the order the lookup returns them.
        for (MessageUser user : DingdingCommonUtil.getOpenIds(userIds, imType)) {
            openIds.add(user.getOpenId());
        }
        return openIds;
    }

    /** 核对渠道上的待办与任务是否一致；默认渠道无需核对 */
    public void checkTodo(MessageContext ctx, ToDoInfo info) {
    }

    /** 流程实例结束时结束渠道上对应的流程实例；默认渠道上没有流程实例 */
    public void completeProcessInstance(MessageContext ctx, Long processInstanceId) {
    }

    /** 渠道是否支持同步发送（不经异步作业）；默认不支持 */
    public boolean canSynch() {
        return false;
    }

    /** 处理待办后是否需要定时核对；默认不需要 */
    public boolean canCheck() {
        return false;
    }
}
