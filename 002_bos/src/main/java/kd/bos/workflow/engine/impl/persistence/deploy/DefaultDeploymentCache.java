/*
 * Caches deployed process models in a per-node map, while a distributed cache named "workflow"
 * holds only a last-update time per key, which is used to invalidate stale local copies. add
 * stores the object locally and publishes its time to both the local time map and the distributed
 * cache. get first compares those two times and drops the local entry on a mismatch, so an update
 * published from another node forces a reload here. Keys combine account, id and language.
 */
package kd.bos.workflow.engine.impl.persistence.deploy;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

public class DefaultDeploymentCache<T> implements DeploymentCache<T> {

	protected static Log logger = LogFactory.getLog(DefaultDeploymentCache.class);

	protected Map<String, T> cache;
	protected DistributeSessionlessCache disCache;
	/**
	 * Last-update time this node saw for each key; checkDisCache compares it with the distributed
	 * value.
	 */
	protected Map<String, String> lastUpdateTimeCache;

	private static final String TRACERTYPE="ProcessModelCache";

	public DefaultDeploymentCache() {
		cache = Collections.synchronizedMap(new HashMap<String, T>());
		lastUpdateTimeCache = Collections.synchronizedMap(new HashMap<String, String>());
		disCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow");
	}

	public DefaultDeploymentCache(final int limit) {
		// Access-ordered LinkedHashMap, so get refreshes recency and removeEldestEntry evicts the
		// least recently used entry; with limit 2, adding a third key evicts the one touched
		// longest ago. The time map has no bound.
		cache = Collections.synchronizedMap(new LinkedHashMap<String, T>(limit + 1, 0.75f, true) {

			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, T> eldest) {
				boolean removeEldest = size() > limit;
				if (removeEldest)
					logger.info(String.format("Cache limit is reached, %s will be evicted", eldest.getKey()));
				return removeEldest;
			}

		});
		lastUpdateTimeCache = Collections.synchronizedMap(new HashMap<String, String>());
		disCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow");
	}

	public T get(Long id) {
		TraceSpan ts=Tracer.create(TRACERTYPE, "GetCache");
		ts.addTag("id", String.valueOf(id));		
		String cacheKey = getMultiLangCacheKey(id);
		checkDisCache(cacheKey);
		return cache.get(cacheKey);
	}

	private void checkDisCache(String cacheKey) {
		String lastUpdateTime = disCache.get(cacheKey);
		String cacheLastUpdateTime = lastUpdateTimeCache.get(cacheKey);
		// A missing distributed time also counts as stale, so until add runs again, every get
		// drops the local entry and returns null.
		if (lastUpdateTime == null || (!lastUpdateTime.equals(cacheLastUpdateTime))) {
			cache.remove(cacheKey);
			// When the distributed time is non-null, storing it here stops the next get from
			// removing and logging again for that same value.
			lastUpdateTimeCache.put(cacheKey, lastUpdateTime);
			logger.info(String.format("removeCache[%s-%s-%s]", cacheKey, lastUpdateTime, cacheLastUpdateTime));
		}
	}

	private String getMultiLangCacheKey(Long id) {
		String lang = RequestContext.get().getLang().toString();
		return getMultiLangCacheKey(id, lang);
	}

	private String getMultiLangCacheKey(Long id, String lang) {
		// Example: account A, id 42 and language string L give the key A_wfdef_42_L.
		return String.format("%s_wfdef_%s_%s", WfCacheHelper.getAccountId(), id, lang);
	}

	private void updateDisCache(String cacheKey, String lastUpdateTime) {
		lastUpdateTimeCache.put(cacheKey, lastUpdateTime);
		disCache.put(cacheKey, lastUpdateTime);
		logger.info(String.format("updateCache[%s-%s]", cacheKey, lastUpdateTime));
	}

	public void add(Long id, T obj, String lastUpdateTime) {
		TraceSpan ts=Tracer.create(TRACERTYPE, "updateCache");
		ts.addTag("id", String.valueOf(id));	
		String cacheKey = getMultiLangCacheKey(id);
		cache.put(cacheKey, obj);
		updateDisCache(cacheKey, lastUpdateTime);
	}

	private void removeCache(String cacheKey) {
		cache.remove(cacheKey);
		disCache.remove(cacheKey);
		lastUpdateTimeCache.remove(cacheKey);
	}

	/**
	 * The caller's language may differ from the one an entry was cached under, so the key for
	 * every supported language is removed from all three maps.
	 */
	public void remove(Long id) {
		TraceSpan ts=Tracer.create(TRACERTYPE, "removeCache");
		ts.addTag("id", String.valueOf(id));
		List<Lang> values = WfUtils.getSupportLangs();
		for (Lang lang : values) {
			String cacheKey = getMultiLangCacheKey(id, lang.toString());
			removeCache(cacheKey);
		}
	}

	/**
	 * Checks only the local map for the current language, without the staleness check that get
	 * performs.
	 */
	public boolean contains(Long id) {
		return cache.containsKey(getMultiLangCacheKey(id));
	}

	public void clear() {
		cache.clear();
		if (lastUpdateTimeCache != null) {
			if (lastUpdateTimeCache.size() > 0) {
				synchronized (this) {
					// The keys are copied into an array so the distributed cache can delete all of
					// them in one call before the local time map is cleared.
					String[] keys = lastUpdateTimeCache.keySet()
							.toArray(new String[lastUpdateTimeCache.size()]);
					disCache.remove(keys);
				}
			}
			lastUpdateTimeCache.clear();
		}
	}

	public int size() {
		return cache.size();
	}

}
