/*
 * Lets the message tool page clear and inspect the cached channel, type and template entries, each
 * addressed by its number. Every inspection returns the two-entry map built by result, holding
 * "key" and "value".
 */
package kd.bos.workflow.message.service.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;

/**
 * 消息工具页面对消息渠道、类型、模板缓存的查看与清除；查看结果为 {key, value}
 */
public class MessageCacheUtils {

    public static void clearMessageChannelCache(String channelNumber) {
        // Channels are cleared through a refresh call on the channel cache, not a plain delete.
        MsgServiceCache.refreshMsgChannelCacheInfo(channelNumber, true);
    }

    public static void clearMessageTypeCache(String typeNumber) {
        MsgServiceCacheHelper.removeMessageTypeCache(typeNumber);
    }

    public static void clearMessageTemplateCache(String templateNumber) {
        // Templates are removed by their computed cache key, whereas types go through a removal by
        // type number.
        MsgServiceCacheHelper.deleteCache(MsgServiceCacheHelper.getTemplateCacheKey(templateNumber));
    }

    /**
     * The channel entry is fetched as an object and turned into a JSON string. The key reported is
     * the channel number itself, whereas type and template report the helper's cache key.
     */
    public static Map<String, Object> queryChannelCacheData(String channelNumber) {
        return result(channelNumber, SerializationUtils.toJsonString(MsgServiceCache.getMsgChannel(channelNumber)));
    }

    public static Map<String, Object> queryTypeCacheData(String typeNumber) {
        return result(MsgServiceCacheHelper.getTypeCahceKey(typeNumber), MsgServiceCacheHelper.getMessageTypeCache(typeNumber));
    }

    public static Map<String, Object> queryTemplateCacheData(String templateNumber) {
        return result(MsgServiceCacheHelper.getTemplateCacheKey(templateNumber), MsgServiceCacheHelper.getTemplateCache(templateNumber));
    }

    /**
     * Either argument may be null and is stored as given, since HashMap accepts null values.
     */
    private static Map<String, Object> result(String key, String value) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("key", key);
        ret.put("value", value);
        return ret;
    }
}
