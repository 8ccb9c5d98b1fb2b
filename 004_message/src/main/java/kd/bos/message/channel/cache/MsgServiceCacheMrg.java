package kd.bos.message.channel.cache;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;

/**
 * 缓存操作
 */
public class MsgServiceCacheMrg {

    private static final String BS_MESSAGE_SERVICE_REGION = "MESSAGE_SERVICE";

    private static DistributeSessionlessCache cache =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(BS_MESSAGE_SERVICE_REGION);

    private static final String BS_MESSAGE_SERVICE = "BS_MESSAGE_SERVICE_";

    /**
     * Value is "BS_MESSAGE_SERVICE__CFG", with a double underscore.
     */
    public static final String DATA_MESSAGE_SERVICE_CFG = BS_MESSAGE_SERVICE + "_CFG";

    /**
     * Marker value written by dataLoaded so a loaded but empty entry can be told apart from a
     * missing one.
     */
    public static final String LOADED = "DATA_LOADED";

    /**
     * get account id
     * 
     * @return
     */
    private static String getAcctId() {
        // Fails fast with a RuntimeException when no tenant is set, so no key is built without an
        // account.
        String acctId = CacheKeyUtil.getAcctId();
        if (acctId == null || acctId.length() == 0) {
            throw new RuntimeException(ResManager.loadKDString("当前租户为空.", "MsgServiceCacheMrg_0", "bos-message-common", new Object[0]));
        }
        return acctId;
    }

    /**
     * get type for service cfg
     * 
     * @return
     */
    public static String getType4ServiceCfg() {
        // Example: account "A1" gives "BS_MESSAGE_SERVICE__CFG_A1".
        return DATA_MESSAGE_SERVICE_CFG + "_" + getAcctId();
    }

    /**
     * clear all cache
     */
    public static void clearAllCache() {
        // Drops every key under the current tenant's service config type only.
        cache.removeType(getType4ServiceCfg());
    }

    /**
     * clear cache
     */
    public static void clearCache(String type) {
        cache.removeType(type);
    }

    /**
     * clear cache
     */
    public static void clearCache(String type, String key) {
        cache.remove(type, key);
    }

    /**
     * clear with prefix key
     */
    public static void clearCacheWithPrefix(String type, String keyPrefix) {
        Map<String, String> kvs = cache.getAll(type);
        if (kvs != null && kvs.size() > 0) {
            // The array is sized for all entries; slots past the last match stay null and are
            // passed to remove as they are.
            String[] keys = new String[kvs.size()];
            int i = 0;
            for (Map.Entry<String, String> entry : kvs.entrySet()) {
                if (entry.getKey().startsWith(keyPrefix)) {
                    keys[i++] = entry.getKey();
                }
            }
            cache.remove(type, keys);
        }
    }

    /**
     * get cache
     * 
     * @param type
     * @param key
     * @return
     */
    public static String getCache(String type, String key) {
        return cache.get(type, key);
    }

    /**
     * put cache
     * 
     * @param type
     * @param key
     * @param value
     */
    public static void putCache(String type, String key, String value) {
        cache.put(type, key, value);
    }

    /**
     * put all caches
     * 
     * @param type
     * @param values
     */
    public static void putCache(String type, Map<String, String> values) {
        cache.put(type, values);
    }

    /**
     * get cache
     * 
     * @param type
     * @return
     */
    public static Map<String, String> getCache(String type) {
        return cache.getAll(type);
    }

    /**
     * Data loaded.
     *
     * @param type
     *            the type
     * @param key
     *            the key
     */
    public static void dataLoaded(String type, String key) {
        // Stores LOADED rather than data so later reads can see the load already happened.
        cache.put(type, key, LOADED);
    }

    /**
     * Checks if is data.
     *
     * @param value
     *            the value
     * @return true, if is data
     */
    public static boolean isData(String value) {
        // True only for a real value: null, empty and the LOADED marker all count as no data.
        if (value == null || value.length() == 0)
            return false;
        return value.equals(LOADED) ? false : true;
    }

    /**
     * Checks if is loaded.
     *
     * @param value
     *            the value
     * @return true, if is loaded
     */
    public static boolean isLoaded(String value) {
        // Any non-empty value, LOADED included, counts as loaded.
        if (value == null || value.length() == 0)
            return false;
        return true;
    }
}
