/*
 * A thread-safe map from definition id to its cached info. A null id gives null on get and is
 * ignored by add and remove, and a null object is ignored by add.
 */
package kd.bos.workflow.engine.impl.persistence.deploy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local cache of process definition information, keyed by process definition id.
 */
public class ProcessDefinitionInfoCache {

	protected final Map<Long, ProcessDefinitionInfoCacheObject> cache = new ConcurrentHashMap<>();

	public ProcessDefinitionInfoCacheObject get(Long processDefinitionId) {
		return processDefinitionId == null ? null : cache.get(processDefinitionId);
	}

	public void add(Long processDefinitionId, ProcessDefinitionInfoCacheObject obj) {
		// ConcurrentHashMap throws on null keys or values, so these checks turn such calls into
		// no-ops.
		if (processDefinitionId != null && obj != null) {
			cache.put(processDefinitionId, obj);
		}
	}

	public void remove(Long processDefinitionId) {
		if (processDefinitionId != null) {
			cache.remove(processDefinitionId);
		}
	}

	public void clear() {
		cache.clear();
	}

	public int size() {
		return cache.size();
	}
}
