/*
 * Maintains per-user caches of source record ids, grouped by source type, with a timestamp for
 * each id. Changes can be queued through the business queue or applied directly. The direct path
 * reads the user's JSON, edits one source type's section and writes the whole object back.
 */
package kd.bos.message.utils.personalSetting;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * 个性化设置（置顶等）用到的、用户有权看到的各来源单据 id 缓存：
 * 每个用户一个 JSON 对象 {来源类型: {单据id: 时间}}
 */
public class MessagePersonalSettingUtils {
    private static final String BUSSINESS_QUEUE = "kd.bos.workflow.message.bussiness_queue";

    /** 经消息中心业务队列异步更新缓存（任务创建/删除后调用） */
    public static void updateToHandleTaskUnreadMessageCache(PersonalSettingInfo info) {
        // A new publisher is created on every call and closed in finally, even when publish
        // throws.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("workflow", BUSSINESS_QUEUE);
        try {
            publisher.publish(new MessageBussinessInfo(MessageBussinessInfo.Type.UPDATEPERSONALSETTINGDATAIDSCACHE, info));
        } finally {
            publisher.close();
        }
    }

    /** updateType 为 deleteone/delete 时移去单据，其余（addone 等）时加入或更新 */
    public static void updatePersonalSettingSourceIdsCache(PersonalSettingInfo info) {
        Long userId = info.getUserIds();
        String value = MsgServiceCacheHelper.getMsgPersonalSettingDataTopIdsCache(userId);
        // A missing or blank cache value starts from an empty object.
        JSONObject all = value == null || value.trim().isEmpty() ? new JSONObject() : JSONObject.parseObject(value);
        JSONObject ids = all.getJSONObject(info.getSourceType());
        if (ids == null) {
            ids = new JSONObject();
            // The section is created even on delete, so the written JSON gains an empty object for
            // that source type.
            all.put(info.getSourceType(), ids);
        }
        // Only updateType values starting with "delete" remove ids. A null or any other value adds
        // them.
        boolean delete = info.getUpdateType() != null && info.getUpdateType().startsWith("delete");
        if (info.getSourceIds() != null) {
            for (Long id : info.getSourceIds()) {
                if (delete) {
                    ids.remove(String.valueOf(id));
                } else if (info.getSourceData() == null || !info.getSourceData().containsKey(id)) {
                    ids.put(String.valueOf(id), new Date());
                }
            }
        }
        if (info.getSourceData() != null) {
            for (Map.Entry<Long, Date> e : info.getSourceData().entrySet()) {
                if (delete) {
                    ids.remove(String.valueOf(e.getKey()));
                } else {
                    ids.put(String.valueOf(e.getKey()), e.getValue());
                }
            }
        }
        MsgServiceCacheHelper.putMsgPersonalSettingDataTopIdsCache(userId, all.toJSONString());
    }
}
