/*
 * Static helpers that keep sets of event numbers in the shared "workflow" distributed cache. Trace
 * ids and job ids are mapped to their source events through keys built by getWholeKey. Entity
 * numbers are mapped to cached events through keys built by getCacheEventKey. Each get, set and
 * remove trio uses the same key builder, so a set written by one setter is only found by its
 * matching getter and remover.
 */
package kd.bos.bec.engine.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

public class EvtCacheHelper {

    public static final String WORKFLOWDISTRICT = "workflow";

    /**
     * Created on first use by getDisCache and reused by every helper afterwards. Code here should
     * go through getDisCache rather than read this field directly.
     */
    private static DistributeSessionlessCache disCache = null;

    public final static String KEY_TRACE = "_trace";

    private static Log logger = LogFactory.getLog(EvtCacheHelper.class);

    private static DistributeSessionlessCache getDisCache() {
        if (disCache == null) {
            disCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(WORKFLOWDISTRICT);
        }
        return disCache;
    }


    /**
     * 当前账套id
     *
     * @return
     */
    public static String getAccountId() {
        return CacheKeyUtil.getAcctId();
    }

    /**
     * 拼接缓存key：账套id.bec.参数
     *
     * @param args
     * @return
     */
    public static String getWholeKey(String... args) {
        // Trace keys and job keys share this same account and ".bec." prefix, so the two kinds are
        // told apart only by the id text itself.
        StringBuilder sb = new StringBuilder();
        sb.append(getAccountId()).append(".bec.");
        return WfUtils.strAppend(sb.toString(), ".", args);
    }

    /**
     * 获取trace源事件  源事件|异步源事件
     *
     * @param traceId
     * @return
     */
    public static String[] getSourceEvtsByTrace(String traceId) {
        String key = getWholeKey(traceId);
        return getDisCache().getSetValues(key);
    }


    /**
     * 清除trace的源事件
     *
     * @param traceId
     */
    public static void removeSourceEvtsByTrace(String traceId) {
        String key = getWholeKey(traceId);
        getDisCache().remove(key);
    }

    /**
     * 设置trace的源事件
     *
     * @param traceId
     * @param sourceEvts
     */
    public static void setSourceEvtsByTrace(String traceId, String[] sourceEvts) {
        String key = getWholeKey(traceId);
        getDisCache().addToSet(key, sourceEvts);
    }


    /**
     * 获取job的源事件
     *
     * @param jobId
     * @return
     */
    public static String[] getSourceEvtsByJob(Long jobId) {
        // A null jobId becomes the text "null" through String.valueOf, so it still yields a key
        // instead of failing.
        String key = getWholeKey(String.valueOf(jobId));
        return getDisCache().getSetValues(key);
    }


    /**
     * 清除job的源事件
     *
     * @param jobId
     */
    public static void removeSourceEvtsByJob(Long jobId) {
        String key = getWholeKey(String.valueOf(jobId));
        getDisCache().remove(key);
    }

    /**
     * 设置job的源事件
     *
     * @param jobId
     * @param sourceEvts
     */
    public static void setSourceEvtsByJob(Long jobId, String[] sourceEvts) {
        String key = getWholeKey(String.valueOf(jobId));
        getDisCache().addToSet(key, sourceEvts);
    }

    public static String getCacheEventKey(String entityNumber) {
        StringBuilder sb = new StringBuilder();
        // Unlike getWholeKey, the account id comes from the current RequestContext and the segment
        // is ".evt.". For example, account "100" and entity "bd_x" give "100.evt.cacheEvent.bd_x".
        sb.append(RequestContext.get().getAccountId()).append(".evt.").append("cacheEvent").append('.').append(entityNumber);
        logger.info(String.format("getCacheEventKey %s", sb));
        return sb.toString();
    }

    public static void removeCacheEvent(String entityNumber) {
        logger.info(String.format("removeCacheEvent %s", entityNumber));
        getDisCache().remove(getCacheEventKey(entityNumber));
    }


    public static String[] getCacheEvent(String entityNumber) {

        return getDisCache().getSetValues(getCacheEventKey(entityNumber));
    }

    public static void addCacheEvent(String entityNumber, String[] eventNumbers) {
        StringBuilder sb = new StringBuilder();
        // The joined text is only for the log line. A null eventNumbers array fails here, before
        // the cache is written.
        for (String en : eventNumbers) {
            sb.append(en).append(',');
        }
        logger.info(String.format("addCacheEvent %s , %s", entityNumber, sb));
        getDisCache().addToSet(getCacheEventKey(entityNumber), eventNumbers, Integer.MAX_VALUE);
    }
}
