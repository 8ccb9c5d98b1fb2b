package kd.bos.workflow.engine.impl.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Session;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The database session of one command context: keeps the entities the command read or wrote (one
 * instance per entity number and id), and the batch SQL it queued. When the context flushes, the
 * entities changed since they were read or saved are saved again, then the batch SQL runs.
 */
public class DbSqlSession implements Session {

	private static final Log logger = LogFactory.getLog(DbSqlSession.class);

	protected final Map<String, Map<Object, CachedEntity>> cachedEntities = new LinkedHashMap<>();
	protected List<BatchSQLInfo> batchSQLInfos = new ArrayList<>();

	/**
	 * state is the entity's persistent state at the last read or save; flush compares against it
	 * to find changes.
	 */
	protected static class CachedEntity {
		final Entity entity;
		Object state;

		CachedEntity(Entity entity) {
			this.entity = entity;
			this.state = persistentState(entity);
		}
	}

	public void addBatchSQLInfo(BatchSQLInfo info) {
		if (info != null) {
			batchSQLInfos.add(info);
		}
	}

	/** The entity of the command with this entity number and id, or null. */
	public Entity getCachedEntity(String entityName, Object id) {
		Map<Object, CachedEntity> byId = cachedEntities.get(entityName);
		CachedEntity cached = byId == null || id == null ? null : byId.get(id);
		// A deleted entity reads as absent while it is still kept.
		return cached == null || cached.entity.isDeleted() ? null : cached.entity;
	}

	/** Keeps the entity, as it is now, as read or saved. */
	public void cacheEntity(String entityName, Entity entity) {
		Object id = idOf(entity);
		// An entity without a data object or primary key is not kept.
		if (id == null) {
			return;
		}
		// Whatever changed before caching counts as saved and is not written again at flush. A
		// second entity with the same id replaces the first.
		markClean(entity);
		cachedEntities.computeIfAbsent(entityName, k -> new LinkedHashMap<>()).put(id, new CachedEntity(entity));
	}

	public void removeEntity(String entityName, Object id) {
		Map<Object, CachedEntity> byId = cachedEntities.get(entityName);
		if (byId != null && id != null) {
			byId.remove(id);
		}
	}

	@Override
	public void flush() {
		flushEntities();
		// The list is swapped before running, so SQL queued while it runs waits for the next flush
		// instead of changing the list being iterated.
		List<BatchSQLInfo> infos = batchSQLInfos;
		batchSQLInfos = new ArrayList<>();
		for (BatchSQLInfo info : infos) {
			List<Object[]> params = info.getParams();
			// Runs the rows in slices: 2500 rows with batch size 1000 run as 1000, 1000 and 500.
			for (int start = 0; start < params.size(); start += info.getBatchSize()) {
				int end = Math.min(params.size(), start + info.getBatchSize());
				DB.executeBatch(DBRoute.workflow, info.getSql(), new ArrayList<>(params.subList(start, end)));
			}
		}
	}

	/**
	 * Saves the kept entities that changed. An entity whose row was deleted meanwhile (for example
	 * by a delete with filters) is not written back.
	 */
	protected void flushEntities() {
		for (Map.Entry<String, Map<Object, CachedEntity>> byEntity : cachedEntities.entrySet()) {
			for (CachedEntity cached : byEntity.getValue().values()) {
				Entity entity = cached.entity;
				DynamicObject object = entity.getDynamicObject();
				if (entity.isDeleted() || object == null) {
					continue;
				}
				// An entity is saved when its data is marked dirty or its persistent state differs
				// from the one kept.
				boolean dirty = object.getDataEntityState() != null && object.getDataEntityState().isDirty();
				Object state = persistentState(entity);
				if (!dirty && Objects.equals(state, cached.state)) {
					continue;
				}
				// A row that no longer exists is not saved, so a deleted row is not written back.
				if (!QueryServiceHelper.exists(byEntity.getKey(), object.getPkValue())) {
					logger.info(String.format("entity %s[%s] was deleted, its changes are dropped", byEntity.getKey(), object.getPkValue()));
					continue;
				}
				SaveServiceHelper.save(new DynamicObject[] { object });
				entity.setUpdated(true);
				// After saving, the entity is clean and its state recorded, so the next flush
				// skips it until it changes again.
				markClean(entity);
				cached.state = state;
			}
		}
	}

	protected static Object idOf(Entity entity) {
		DynamicObject object = entity.getDynamicObject();
		return object == null ? null : object.getPkValue();
	}

	protected static void markClean(Entity entity) {
		DynamicObject object = entity.getDynamicObject();
		if (object != null && object.getDataEntityState() != null) {
			object.getDataEntityState().setDirty(false);
		}
	}

	protected static Object persistentState(Entity entity) {
		try {
			return entity.getPersistentState();
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	public void close() {
		// Queued SQL and kept entities are dropped without being run or saved.
		batchSQLInfos.clear();
		cachedEntities.clear();
	}
}
