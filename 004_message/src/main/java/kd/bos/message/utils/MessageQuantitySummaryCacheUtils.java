/*
 * Converts per-user message count snapshots to JSON strings in the message cache and back, with
 * all format rules in one converter. Writes group snapshots by user so each user gets a single
 * cache value. Reads wrap that value in an array so they can reuse the converter's read branch. A
 * separate cache value holds a JSON array of the ids of users whose snapshot update failed.
 */
package kd.bos.message.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.model.QuantitySummaryInfo;

/**
 * 用户消息数量快照的缓存：每个用户一个 JSON 对象 {userid, items:[{datatype, billtype, quantitysum}]}；
 * 以及缓存更新失败、待从业务数据修正的用户列表
 */
public class MessageQuantitySummaryCacheUtils {
    private static final String USERID = "userid";
    private static final String ITEMS = "items";

    /** 按用户写入快照（同一用户的各条合并为一个缓存项） */
    public static void updateQuantitySummaryCache(List<QuantitySummaryInfo> infos) {
        // LinkedHashMap keeps users in first-seen order. For infos of users 1, 2, 1, user 1 is
        // written with two items, then user 2 with one.
        Map<Long, List<QuantitySummaryInfo>> byUser = new LinkedHashMap<>();
        for (QuantitySummaryInfo info : infos) {
            byUser.computeIfAbsent(info.getUserId(), k -> new ArrayList<>()).add(info);
        }
        for (Map.Entry<Long, List<QuantitySummaryInfo>> e : byUser.entrySet()) {
            JSONObject cache = (JSONObject) quantitySummaryInfoConverter(e.getValue(), null, e.getKey());
            MsgServiceCacheHelper.putMsgQuantitySummaryCache(e.getKey(), cache.toJSONString());
        }
    }

    public static List<QuantitySummaryInfo> getQuantitySummaryCache(Long userId) {
        String value = MsgServiceCacheHelper.getMsgQuantitySummaryCache(userId);
        // Nothing cached, a blank value and the text "null" all read as an empty list, never as
        // null.
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value)) {
            return new ArrayList<>();
        }
        JSONArray arr = new JSONArray();
        arr.add(JSONObject.parseObject(value));
        @SuppressWarnings("unchecked")
        List<QuantitySummaryInfo> ret = (List<QuantitySummaryInfo>) quantitySummaryInfoConverter(null, arr, null);
        return ret;
    }

    public static void removeQuantitySummaryCache(Long userId) {
        MsgServiceCacheHelper.removeMsgQuantitySummaryCache(userId);
    }

    public static void removeUpdateQuantitySummaryUserCache(Long userId) {
        MsgServiceCacheHelper.removeUpdateQuantitySummaryUserCache(String.valueOf(userId));
    }

    public static List<Long> getQuantitySummaryErrorUsers() {
        List<Long> ret = new ArrayList<>();
        String value = MsgServiceCacheHelper.getQuantitySummaryErrorUserCache();
        if (value != null && !value.trim().isEmpty()) {
            // Each element goes through toString, so ids stored as numbers or as numeric strings
            // both parse. A non-numeric element throws NumberFormatException.
            for (Object o : JSONArray.parseArray(value)) {
                ret.add(Long.valueOf(o.toString()));
            }
        }
        return ret;
    }

    public static void pushQuantitySummaryErrorUsers(List<Long> userIds) {
        // The list is serialized exactly as given, in its order and with any duplicates.
        MsgServiceCacheHelper.putQuantitySummaryErrorUserCache(JSONArray.toJSONString(userIds));
    }

    /**
     * 快照与缓存格式的互转：给出 infos 时转成用户 userId 的缓存对象（JSONObject）；
     * 给出 cacheDatas 时把其中各缓存对象转回快照列表
     */
    public static Object quantitySummaryInfoConverter(List<QuantitySummaryInfo> infos, JSONArray cacheDatas, Long userId) {
        // A non-null infos wins even when cacheDatas is also given. An empty infos yields {userid,
        // items:[]}.
        if (infos != null) {
            JSONObject cache = new JSONObject();
            cache.put(USERID, userId);
            JSONArray items = new JSONArray();
            for (QuantitySummaryInfo info : infos) {
                JSONObject item = new JSONObject();
                item.put(QuantitySummaryInfo.DATATYPE, info.getDataType());
                item.put(QuantitySummaryInfo.BILLTYPE, info.getBillType());
                item.put(QuantitySummaryInfo.QUANTITYSUM, info.getQuantitysum());
                items.add(item);
            }
            cache.put(ITEMS, items);
            return cache;
        }
        List<QuantitySummaryInfo> ret = new ArrayList<>();
        if (cacheDatas != null) {
            for (int i = 0; i < cacheDatas.size(); i++) {
                JSONObject cache = cacheDatas.getJSONObject(i);
                // Each snapshot takes its user id from the enclosing cache object, not from the
                // item. A missing quantitysum reads as 0 through getIntValue.
                Long uid = cache.getLong(USERID);
                JSONArray items = cache.getJSONArray(ITEMS);
                for (int j = 0; items != null && j < items.size(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    ret.add(new QuantitySummaryInfo(uid, item.getString(QuantitySummaryInfo.DATATYPE),
                        item.getString(QuantitySummaryInfo.BILLTYPE), item.getIntValue(QuantitySummaryInfo.QUANTITYSUM)));
                }
            }
        }
        // An empty list, never null, when cacheDatas is null or holds no items. Callers must cast
        // the Object result to the type of the branch they used.
        return ret;
    }
}
