package kd.bos.workflow.message.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.utils.MessageUtils;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;
import kd.bos.workflow.message.service.MessageCenterService;
import kd.bos.workflow.message.service.util.MessageOperateUtils;

/**
 * 消息中心服务：消息先存入消息中心（wf_msg_message / wf_msg_msgreceiver），
 * 再按渠道各复制一份（带渠道消息 id）放入消息中心队列，由队列的消费者交给渠道处理器发出。
 */
public class MessageCenterServiceImpl implements MessageCenterService {
    private static final Log logger = LogFactory.getLog(MessageCenterServiceImpl.class);
    public static final String REGION = "workflow";
    public static final String CENTER_QUEUE = "kd.bos.workflow.message.center_queue";

    @Override
    public Long sendMessage(MessageInfo message) {
        // Stored first, so the message-centre copy exists and its id is returned even when no
        // channel is set or a publish throws.
        Long id = MessageOperateUtils.saveMessage(message);
        String channels = message.getNotifyType();
        // No channels: the message stays in the message centre only.
        if (channels == null || channels.trim().isEmpty()) {
            return id;
        }
        // One publisher serves every channel and is closed in finally even when a publish throws.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(REGION, CENTER_QUEUE);
        try {
            // Channels are comma separated and trimmed, e.g. "mc, email,sms" queues two copies,
            // email and sms. Empty entries are skipped; a repeated channel is queued twice.
            for (String channel : channels.split(",")) {
                // 消息中心（站内消息）已在上面存入，不再经渠道发送
                if (channel.trim().isEmpty() || MessageChannels.MC.getNumber().equalsIgnoreCase(channel.trim())) {
                    continue;
                }
                MessageInfo channelMsg = (MessageInfo) message.copy();
                channelMsg.setNotifyType(channel.trim());
                // A new channel message id for each copy tells the copies of one message apart.
                channelMsg.setChannelMsgId(ID.genLongId());
                publisher.publish(channelMsg);
                logger.info(String.format("message %s put on queue for channel %s", id, channel.trim()));
            }
        } finally {
            publisher.close();
        }
        return id;
    }

    @Override
    public long getTohandleTaskCountByType(String userId, String category) {
        String sql = "select count(1) from t_wf_task a inner join t_wf_participant c on a.fid = c.ftaskid "
            + "where c.fuserid = ? and c.fcompositetaskid = 0 and a.fendtype != 'mobile' and a.fisdisplay = '1' and c.fisdisplay = '1'";
        // userId must be a numeric string, else Long.valueOf throws NumberFormatException. No row
        // gives 0.
        return DB.query(DBRoute.workflow, sql, new Object[]{Long.valueOf(userId)}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Override
    public long getUnReadMessageCount(String userId) {
        // Counts unread receiver rows, so a message received twice by the user counts twice.
        return unreadMessageIds(Long.valueOf(userId)).size();
    }

    @Override
    public String getChannelsOfMsgType(String msgType) {
        Object channels = MessageUtils.getMessageTypeInfo(msgType).get("channels");
        // A message type without channels gives an empty string.
        return channels == null ? "" : channels.toString();
    }

    @Override
    public List<NavigationTreeNode> getMsgNavigationNodes(String userId) {
        Map<Long, Integer> counts = new HashMap<>();
        List<Long> unread = unreadMessageIds(Long.valueOf(userId));
        // Skipped when nothing is unread, so no query runs with an empty in-list.
        if (!unread.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(MessageOperateUtils.MESSAGE, "id, type.id typeid",
                    new QFilter[]{new QFilter("id", "in", unread)})) {
                // Adds one for each unread message of the type.
                counts.merge(row.getLong("typeid"), 1, Integer::sum);
            }
        }
        List<NavigationTreeNode> nodes = new ArrayList<>();
        // Every message type appears, ordered by number, with 0 when the user has nothing unread
        // in it.
        for (DynamicObject type : BusinessDataServiceHelper.load("msg_type", "id,number,name", new QFilter[0], "number")) {
            NavigationTreeNode node = new NavigationTreeNode();
            node.setId(String.valueOf(type.getPkValue()));
            // All type nodes hang under the fixed parent id "message".
            node.setParentId("message");
            node.setNumber(type.getString("number"));
            node.setName(type.getString("name"));
            node.setCount(counts.getOrDefault((Long) type.getPkValue(), 0));
            nodes.add(node);
        }
        return nodes;
    }

    @Override
    public DynamicObject getMessageTypeById(Long messageId) {
        DynamicObject msg = BusinessDataServiceHelper.loadSingle(messageId, MessageOperateUtils.MESSAGE, "id,type");
        return msg == null ? null : msg.getDynamicObject("type");
    }

    /**
     * 用户的消息，按发送时间倒序分页。过滤条件：entityNumber、tags（逗号分隔的消息来源）、msgType（消息类型编码）、
     * title（标题包含）、linkMsgType（link 有链接、text 无链接、all 全部）、unread（只要未读）
     */
    public List<Map<String, Object>> getMessageByFilter(String userId, int start, int limit, Map<String, Object> filter) {
        List<QFilter> receiverFilters = new ArrayList<>();
        receiverFilters.add(new QFilter("receiverid", "=", Long.valueOf(userId)));
        // Only Boolean.TRUE turns this on; the string "true" does not.
        if (Boolean.TRUE.equals(filter.get("unread"))) {
            receiverFilters.add(new QFilter("readstate", "=", "unread"));
        }
        Map<Long, String> readStates = new HashMap<>();
        for (DynamicObject r : QueryServiceHelper.query(MessageOperateUtils.RECEIVER, "messageid, readstate",
                receiverFilters.toArray(new QFilter[0]))) {
            // Message id to this user's read state; a second receiver row for the same message
            // overwrites the first.
            readStates.put(r.getLong("messageid"), r.getString("readstate"));
        }
        List<Map<String, Object>> ret = new ArrayList<>();
        // No receiver rows means no message query at all.
        if (readStates.isEmpty()) {
            return ret;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", new ArrayList<>(readStates.keySet())));
        addFilter(filters, "entitynumber", "=", filter.get("entityNumber"));
        addFilter(filters, "type.number", "=", filter.get("msgType"));
        Object tags = filter.get("tags");
        if (tags != null && !tags.toString().isEmpty()) {
            // Split on commas without trimming, so "a, b" looks for " b".
            filters.add(new QFilter("tag", "in", tags.toString().split(",")));
        }
        Object title = filter.get("title");
        if (title != null && !title.toString().isEmpty()) {
            filters.add(new QFilter("title", "like", "%" + title + "%"));
        }
        Object link = filter.get("linkMsgType");
        // Any other linkMsgType, "all" or none included, adds no link condition.
        if ("link".equals(link)) {
            filters.add(new QFilter("contenturl", "is not null"));
        } else if ("text".equals(link)) {
            filters.add(new QFilter("contenturl", "is null"));
        }
        // Loads every matching message, newest first; paging is done in memory below.
        DynamicObject[] messages = BusinessDataServiceHelper.load(MessageOperateUtils.MESSAGE,
            "id,title,content,contenturl,mobcontenturl,type,tag,entitynumber,bizdataid,sendtime", filters.toArray(new QFilter[0]),
            "sendtime desc");
        // start is an offset into the sorted messages and limit a page size: start 20 with limit
        // 10 gives rows 20 to 29. A start past the end gives an empty list.
        for (int i = start; i < messages.length && ret.size() < limit; i++) {
            DynamicObject m = messages[i];
            Map<String, Object> row = new HashMap<>();
            row.put("id", m.getPkValue());
            row.put("title", m.getString("title"));
            row.put("content", m.getString("content"));
            row.put("contenturl", m.getString("contenturl"));
            row.put("mobcontenturl", m.getString("mobcontenturl"));
            DynamicObject type = m.getDynamicObject("type");
            row.put("type", type == null ? null : type.getString("number"));
            row.put("tag", m.getString("tag"));
            row.put("entitynumber", m.getString("entitynumber"));
            row.put("bizdataid", m.get("bizdataid"));
            row.put("sendtime", m.get("sendtime"));
            // The read state comes from the receiver query above, keyed by message id.
            row.put("readstate", readStates.get((Long) m.getPkValue()));
            ret.add(row);
        }
        return ret;
    }

    private static void addFilter(List<QFilter> filters, String property, String cp, Object value) {
        // Null or empty values add no condition, so a missing key means no filter.
        if (value != null && !value.toString().isEmpty()) {
            filters.add(new QFilter(property, cp, value));
        }
    }

    private static List<Long> unreadMessageIds(Long userId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query(MessageOperateUtils.RECEIVER, "messageid",
                new QFilter[]{new QFilter("receiverid", "=", userId), new QFilter("readstate", "=", "unread")})) {
            ids.add(r.getLong("messageid"));
        }
        return ids;
    }
}
