/*
 * Builds account-scoped string keys, then reads, writes and removes string values in one
 * distributed cache region for the message service. It covers per-user personal-setting ID lists,
 * per-user quantity summaries, delete markers, error-user records, event listener info, message
 * templates and message types. Each feature has a key builder that turns its arguments into a key,
 * and public get, put and remove methods that pass that key to getCache, putCache or deleteCache.
 * Expiry is chosen per feature at put time and ranges from none to a full day. Both key formats
 * read RequestContext, so calls that build keys need a request context with an account set.
 */
package kd.bos.message.channel.cache;

import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 缓存类
 */
public class MsgServiceCacheHelper {

    private static Log logger = LogFactory.getLog(MsgServiceCacheHelper.class);

    /**
     * MsgServiceCacheMrg opens a cache with this same region name.
     */
    private static final String BS_MESSAGE_SERVICE_REGION = "MESSAGE_SERVICE";

    private static DistributeSessionlessCache messageCache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache(BS_MESSAGE_SERVICE_REGION);

    /**
     * This two-hour expiry is used for quantity summaries, pending summary users, event listeners,
     * templates and message types.
     */
    private final static int TPLTIMEOUT = 7200;// 单位：秒，2小时

    /**
     * Only the quantity-summary error-user record uses this one-day expiry.
     */
    private final static int TPLTIMEOUTALLDAY = 86400;// 单位：秒，全天

    /**
     * 根据用户ID，获取个人消息设置前N条的缓存IDS
     * 
     * @param userId
     * @return
     */
    public static String getMsgPersonalSettingDataTopIdsCache(Long userId) {
        // For account "100" and user 42, the key is "100_msgpstopn_42".
        String key = getMsgPersonalSettingDataTopIdsKey(userId);
        return getCache(key);
    }

    public static void putMsgPersonalSettingDataTopIdsCache(Long userId, String value) {
        String key = getMsgPersonalSettingDataTopIdsKey(userId);
        // A timeout of 0 makes putCache store the entry without expiry, so in this class only
        // removeMsgPersonalSettingDataTopIdsCache clears it.
        putCache(key, value, 0);
    }

    public static void removeMsgPersonalSettingDataTopIdsCache(Long userId) {
        String key = getMsgPersonalSettingDataTopIdsKey(userId);
        deleteCache(key);
    }

    private static String getMsgPersonalSettingDataTopIdsKey(Long userId) {
        // A null userId becomes the text "null" through String.valueOf, giving a key such as
        // "100_msgpstopn_null" rather than an exception here.
        return cacheKeyMaker("msgpstopn", String.valueOf(userId));
    }

    /**
     * 个人设置分类管理删除时，多次请求不再计算删除问题
     * 
     * @param userId
     * @param sourceType
     * @return
     */
    public static String getPsDeleteOneSign(Long userId, String sourceType) {
        String key = getPsDeleteOneSignKey(userId, sourceType);
        return getCache(key);
    }

    public static void putPsDeleteOneSign(Long userId, String sourceType, String value) {
        String key = getPsDeleteOneSignKey(userId, sourceType);
        // The marker lasts 300 seconds (five minutes), so repeated delete requests within that
        // window can find it and skip the work again.
        putCache(key, value, 300);
    }

    public static void removePsDeleteOneSign(Long userId, String sourceType) {
        String key = getPsDeleteOneSignKey(userId, sourceType);
        deleteCache(key);
    }

    private static String getPsDeleteOneSignKey(Long userId, String sourceType) {
        // The user and source type both go into the key, for example "100_msgpsdeletesign_42_wf",
        // so each pair has its own marker.
        return cacheKeyMaker("msgpsdeletesign", String.valueOf(userId), sourceType);
    }

    /**
     * 根据用户ID，获取消息数量汇总的缓存
     * 
     * @param userId
     * @return
     */
    public static String getMsgQuantitySummaryCache(Long userId) {
        String key = getQuantitySummaryKey(userId);
        return getCache(key);
    }

    public static void putMsgQuantitySummaryCache(Long userId, String value) {
        String key = getQuantitySummaryKey(userId);
        putCache(key, value, TPLTIMEOUT);
    }

    public static void removeMsgQuantitySummaryCache(Long userId) {
        String key = getQuantitySummaryKey(userId);
        deleteCache(key);
    }

    private static String getQuantitySummaryKey(Long userId) {
        // The per-user key "100_msgqsi_42" shares the "msgqsi" prefix with the pending-user and
        // error-user keys. They cannot clash, because a Long renders as digits or "null" and never
        // as "user" or "erroruser".
        return cacheKeyMaker("msgqsi", String.valueOf(userId));
    }

    /**
     * 删除前，更新数量汇总人员
     *
     * @return the update quantity summary user cache
     */
    public static String getUpdateQuantitySummaryUserCache(String sign) {
        String key = getUpdateQuantitySummaryKey(sign);
        return getCache(key);
    }

    public static void putUpdateQuantitySummaryUserCache(String sign, String value) {
        String key = getUpdateQuantitySummaryKey(sign);
        putCache(key, value, TPLTIMEOUT);
    }

    public static void removeUpdateQuantitySummaryUserCache(String sign) {
        String key = getUpdateQuantitySummaryKey(sign);
        deleteCache(key);
    }

    private static String getUpdateQuantitySummaryKey(String sign) {
    	// A non-blank sign gets its own entry, for example "100_msgqsi_user_abc".
    	if(StringUtils.isNotBlank(sign)) {
            return cacheKeyMaker("msgqsi", "user", sign);
    	}else {
            // A null, empty or whitespace sign falls back to the single shared key
            // "100_msgqsi_user", so all such callers read and overwrite the same entry.
            return cacheKeyMaker("msgqsi", "user");
    	}
    }

    /**
     * 删除前，更新数量最大汇总人员错误次数
     */
    public static String getQuantitySummaryErrorUserCache() {
        String key = getQuantitySummaryErrorUserKey();
        return getCache(key);
    }

    public static void putQuantitySummaryErrorUserCache(String value) {
        String key = getQuantitySummaryErrorUserKey();
        putCache(key, value, TPLTIMEOUTALLDAY);
    }

    public static void removeQuantitySummaryErrorUserCache() {
        String key = getQuantitySummaryErrorUserKey();
        deleteCache(key);
    }

    private static String getQuantitySummaryErrorUserKey() {
        // There is one error-user entry per account, because the key holds no user or sign part.
        return cacheKeyMaker("msgqsi", "erroruser");
    }

    /**
     * 获取事件监听缓存信息
     * 
     * @param entityNumber
     * @param msgType
     * @return
     */
    public static String getMsgEventListenerCache(String entityNumber, String msgType) {
        String key = getMsgListenterKey(entityNumber, msgType);
        return getCache(key);
    }
    
    public static String getMsgListenterKey(String entityNumber, String msgType) {
    	// Note the order: msgType comes before entityNumber in the key, so ("bill", "T") gives
    	// "100_msglistener_T_bill".
    	return cacheKeyMaker("msglistener", msgType, entityNumber);
    }

    /**
     * 缓存事件监听信息
     * 
     * @param entityNumber
     * @param msgType
     * @param value
     */
    public static void putMsgEventListenerCache(String entityNumber, String msgType, String value) {
        String key = getMsgListenterKey(entityNumber, msgType);
        putCache(key, value, TPLTIMEOUT);
    }

    /**
     * 获取模板缓存的唯一key
     * 
     * @param type
     * @param channel
     * @param scene
     * @param entityNumber
     * @return
     */
    public static String getTemplateCacheKey(String type, String channel, String scene, String entityNumber) {
        // This four-part key and the one-part template-number key share the "tpl" prefix. A null
        // piece is written as "null", because StringBuilder.append(String) renders null that way.
        return cacheKeyMaker("tpl", type, channel, scene, entityNumber);
    }

    public static String getTemplateCacheKey(String templateNumber) {
        return cacheKeyMaker("tpl", templateNumber);
    }

    /**
     * 缓存消息模板
     * 
     * @param type
     * @param channel
     * @param scene
     * @param entityNumber
     * @param tplValue
     */
    public static void putTemplateCache(String type, String channel, String scene, String entityNumber,
        String tplValue) {
        String key = getTemplateCacheKey(type, channel, scene, entityNumber);
        putCache(key, tplValue, TPLTIMEOUT);
        // The full key is logged on every put, so keys and accounts can be matched against the
        // get-side logs.
        logger.info("模板加入缓存的key--" + key);
    }

    public static void putTemplateCache(String templateNumber, String tplValue) {
        String key = getTemplateCacheKey(templateNumber);
        putCache(key, tplValue, TPLTIMEOUT);
        logger.info("模板加入缓存的key--" + key);
    }

    /**
     * 获取某一类型消息的模板数据
     * 
     * @param type
     * @param channel
     * @param scene
     * @param entityNumber
     * @return
     */
    public static String getTemplateCache(String type, String channel, String scene, String entityNumber) {
        String cacheKey = getTemplateCacheKey(type, channel, scene, entityNumber);
        logger.info("template key=" + cacheKey);
        return getCache(cacheKey);
    }

    public static String getTemplateCache(String templateNumber) {
        String cacheKey = getTemplateCacheKey(templateNumber);
        logger.info("template key=" + cacheKey);
        return getCache(cacheKey);
    }

    /**
     * 缓存消息类型
     * 
     * @param typeNumber
     * @param value
     */
    public static void putMessageTypeCache(String typeNumber, String value) {
        String key = getTypeCahceKey(typeNumber);
        putCache(key, value, TPLTIMEOUT);
    }

    /**
     * 读取缓存中的消息类型
     * 
     * @param typeNumber
     * @return
     */
    public static String getMessageTypeCache(String typeNumber) {
        String key = getTypeCahceKey(typeNumber);
        return getCache(key);
    }

    /**
     * 根据编号删除消息类型缓存
     * 
     * @param number
     *            删除条件
     */
    public static void removeMessageTypeCache(String number) {
        String key = getTypeCahceKey(number);
        deleteCache(key);
    }

    /**
     * 消息类型缓存的KEY
     * 
     * @param typeNumber
     * @return
     */
    public static String getTypeCahceKey(String typeNumber) {
        // This key does not go through cacheKeyMaker. It uses "&&" separators instead of '_',
        // giving for example "100&&msg.type&&T1", so it cannot collide with the underscore-joined
        // keys.
        StringBuilder key = new StringBuilder(RequestContext.get().getAccountId());
        key.append("&&");
        key.append("msg.type");
        key.append("&&");
        key.append(typeNumber);
        return key.toString();
    }

    /**
     * The current account ID and a '_' come first, then the arguments are joined with '_'. For
     * example, ("tpl", "a", "b") with account "100" yields "100_tpl_a_b". With no arguments the
     * result would be "100_", but every caller here passes at least one.
     */
    private static String cacheKeyMaker(String... args) {
        StringBuilder sb = new StringBuilder();
        sb.append(RequestContext.get().getAccountId()).append('_');
        for (int i = 0; i < args.length; i++) {
            // The separator is added after every argument except the last, so the key never ends
            // with '_'.
            if (i != args.length - 1) {
                sb.append(args[i]).append('_');
            } else {
                sb.append(args[i]);
            }
        }
        return sb.toString();
    }

    /**
     * 删除cache,删除后 需要再次缓存
     * 
     * @param key
     *            需要删除的key
     */
    public static void deleteCache(String key) {
        messageCache.remove(key);
    }

    public static void deleteCache(String[] keys) {
        messageCache.remove(keys);
    }

    /**
     * put cache
     * 
     * @param key
     *            cache key
     * @param value
     *            缓存的值
     * @param timeout
     *            缓存的自动删除的时间，单位：s;0时，不自动删除
     */
    public static void putCache(String key, String value, int timeout) {
        // 0 is treated as "no expiry", and any other value, including a negative one, is passed
        // through to the cache as the timeout in seconds.
        if (0 == timeout) {
            messageCache.put(key, value);
        } else {
            messageCache.put(key, value, timeout);
        }
    }

    /**
     * put cache
     * 
     * @param type
     *            cache type
     * @param key
     *            cache key
     * @param value
     *            缓存的值
     * @param timeout
     *            缓存的自动删除的时间，单位：s;0时，不自动删除
     */
    public static void putCache(String type, String key, String value, int timeout) {
        if (0 == timeout) {
            // This variant stores the key under a type group, the same grouping used by
            // getCache(type, key) and getCache(type, keys).
            messageCache.put(type, key, value);
        } else {
            messageCache.put(type, key, value, timeout);
        }
    }

    /**
     * get cache 根据key，获取缓存的值
     * 
     * @param key
     *            cache key
     * @return 缓存的值
     */
    public static String getCache(String key) {
        return messageCache.get(key);
    }

    /**
     * get cache 根据type和key，获取缓存的值
     * 
     * @param type
     *            cache type
     * @param key
     *            cache key
     * @return 缓存的值
     */
    public static String getCache(String type, String key) {
        return messageCache.get(type, key);
    }

    public static List<String> getCache(String type, String[] keys) {
        // The values are returned for the given keys within the type group, as produced by the
        // cache's multi-get.
        return messageCache.get(type, keys);
    }

}
