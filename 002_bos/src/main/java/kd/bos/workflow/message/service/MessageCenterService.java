package kd.bos.workflow.message.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;

/**
 * 消息中心服务：发送并存储消息，提供消息中心页面的计数与分类
 */
public interface MessageCenterService {

    /** 存储消息并按其渠道发出，返回消息 id */
    Long sendMessage(MessageInfo message);

    /** 用户（userId）待处理任务数；category 为 toHandle */
    long getTohandleTaskCountByType(String userId, String category);

    /** 用户（userId）未读消息数 */
    long getUnReadMessageCount(String userId);

    /** 某类消息配置的渠道，逗号分隔 */
    String getChannelsOfMsgType(String msgType);

    /** 消息中心的消息分类节点（各消息类型及用户在其下的未读数） */
    List<NavigationTreeNode> getMsgNavigationNodes(String userId);

    /** 消息所属的消息类型 */
    DynamicObject getMessageTypeById(Long messageId);
}
