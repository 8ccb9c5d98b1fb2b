/*
 * Every lookup funnels into findByQueryFilters, which loads dynamic objects through
 * BusinessDataServiceHelper and passes each one through toEntity. There, an instance already held
 * by the running command's session is reused if its data covers all the loaded fields. Writes
 * first persist the dynamic object or delete the row, then set the entity's inserted, updated or
 * deleted flag and refresh or drop its session entry. Inserts and deletes also dispatch entity
 * events when the dispatcher is on. The entity number comes from a throwaway entity made by
 * create(), so getManagedEntityClass must name a class before any query runs.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.Clock;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.db.DbSqlSession;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordManager;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricFeedbackEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ModelDataChangeLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.WorksTransferLogEntityManager;

/**
 * Base of the entity managers: finds, inserts, updates and deletes the entities of the entity
 * number {@link #getEntityName()} through the host ORM helpers, loading the fields
 * {@link #getSelectFields()}. Writes go to the database at once, so later queries of the same
 * command see them. Inside a command the entities read or written are kept by the command's
 * session (one instance per id), which saves the ones changed afterwards when the command ends.
 */
public abstract class AbstractEntityManager<E extends Entity> implements EntityManager<E> {

	protected static final Log logger = LogFactory.getLog(AbstractEntityManager.class);

	/**
	 * Engine configuration given at construction. It supplies the event dispatcher, the clock, the
	 * history manager, the global counting switch and every sibling manager returned below.
	 */
	protected ProcessEngineConfigurationImpl processEngineConfiguration;

	public AbstractEntityManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}

	/**
	 * Cached entity number, filled on the first getEntityName call that yields a name and reused
	 * afterwards.
	 */
	private String entityName;

	/** The entity number of the managed entity class (its dynamic object type). */
	@Override
	public String getEntityName() {
		// Resolved lazily by building a blank entity and asking it for its type name. If the
		// created entity is not an AbstractEntity, the field stays null, so each later call builds
		// another entity and returns null.
		if (entityName == null) {
			E entity = create();
			if (entity instanceof AbstractEntity) {
				entityName = ((AbstractEntity) entity).getDynObjTypeName();
			}
		}
		return entityName;
	}

	/** The entity implementation class, used by the default create methods. */
	public Class<? extends E> getManagedEntityClass() {
		// Null here, and newEntity needs a class, so a manager that relies on the default create
		// methods must return its entity class here.
		return null;
	}

	/** Every property of the entity's metadata, unless a manager names its own fields. */
	@Override
	public String getSelectFields() {
		// Joins the property names with commas in metadata order; for example, properties id, name
		// and state give "id,name,state". The metadata is looked up on every call, and an entity
		// with no properties yields an empty string.
		StringBuilder fields = new StringBuilder();
		for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(getEntityName()).getProperties()) {
			// The comma goes before every name but the first, so the string has no leading or
			// trailing separator.
			if (fields.length() > 0) {
				fields.append(',');
			}
			fields.append(property.getName());
		}
		return fields.toString();
	}

	@Override
	public E create() {
		// A blank entity with no backing data, built through the no-argument constructor.
		return newEntity(null);
	}

	@Override
	public E create(DynamicObject dynamicObject) {
		// Wraps loaded data. toEntity uses this for every row read from the database, so
		// overriding it changes how all query results are built.
		return newEntity(dynamicObject);
	}

	protected E newEntity(DynamicObject dynamicObject) {
		// The class needs an accessible no-argument constructor and, for loaded data, one taking a
		// DynamicObject. A missing or inaccessible constructor, or one that throws, surfaces as an
		// IllegalStateException carrying the reflective cause.
		Class<? extends E> entityClass = getManagedEntityClass();
		if (entityClass == null) {
			throw new IllegalStateException("no entity class for " + getEntityName());
		}
		try {
			// Null data selects the no-argument constructor, which is what create() and
			// getEntityName rely on.
			if (dynamicObject == null) {
				return entityClass.getDeclaredConstructor().newInstance();
			}
			Constructor<? extends E> constructor = entityClass.getDeclaredConstructor(DynamicObject.class);
			return constructor.newInstance(dynamicObject);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create entity " + entityClass.getName(), e);
		}
	}

	// ---- queries ------------------------------------------------------------------------------

	@Override
	public E findById(Long id) {
		// Loads every field from getSelectFields; pass a narrower field list to the two-argument
		// form to read less.
		return findById(id, getSelectFields());
	}

	@Override
	public E findById(Long id, String selectFields) {
		// An id that WfUtils.isEmpty judges empty returns null without a query.
		if (WfUtils.isEmpty(id)) {
			return null;
		}
		// The id filter matches at most one row, so only the first loaded object becomes an
		// entity, and no row gives null.
		DynamicObject[] objects = BusinessDataServiceHelper.load(getEntityName(), selectFields,
				new QFilter[] { new QFilter("id", "=", id) });
		return objects == null || objects.length == 0 ? null : toEntity(objects[0]);
	}

	@Override
	public List<E> findByQueryFilters(QFilter[] filters) {
		// Unsorted, with all default fields.
		return findByQueryFilters(filters, getSelectFields(), null);
	}

	/**
	 * Entities are written at once, so the database is always current: the useCache flag changes
	 * nothing.
	 */
	@Override
	public List<E> findByQueryFilters(QFilter[] filters, boolean useCache) {
		return findByQueryFilters(filters, getSelectFields(), null);
	}

	@Override
	public List<E> findByQueryFilters(QFilter[] filters, String selectFields) {
		return findByQueryFilters(filters, selectFields, null);
	}

	@Override
	public List<E> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy) {
		// An empty field list falls back to getSelectFields, and an empty orderBy picks the load
		// overload without ordering, so callers may pass null for either.
		String fields = WfUtils.isEmptyString(selectFields) ? getSelectFields() : selectFields;
		DynamicObject[] objects = WfUtils.isEmptyString(orderBy)
				? BusinessDataServiceHelper.load(getEntityName(), fields, filters)
				: BusinessDataServiceHelper.load(getEntityName(), fields, filters, orderBy);
		// Each loaded row goes through toEntity, so rows already held by the session come back as
		// the same instances.
		return toEntities(objects);
	}

	@Override
	public List<E> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy, boolean useCache) {
		// The useCache flag is dropped here as well, so the call behaves exactly like the
		// three-argument form.
		return findByQueryFilters(filters, selectFields, orderBy);
	}

	@Override
	public List<E> findByQueryBuilder(EntityQueryBuilder<E> queryBuilder) {
		// Only the builder's filters, fields and order are used, and they get the same empty-value
		// defaults as in findByQueryFilters.
		return findByQueryFilters(queryBuilder.getFilters(), queryBuilder.getSelectFields(), queryBuilder.getOrderBy());
	}

	@Override
	public E findOneByCondition(EntityQueryBuilder<E> queryBuilder) {
		// The whole result is loaded and all but the first entity discarded. With an orderBy the
		// first entity follows that order; otherwise it is whichever row the load returns first.
		List<E> list = findByQueryBuilder(queryBuilder);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The first entity found by the filters, in the given order, or null. */
	protected E findOneByCondition(QFilter[] filters, String selectFields, String orderBy) {
		// As above, the full result is loaded, so pass an orderBy whenever more than one row can
		// match, or the chosen row is not fixed.
		List<E> list = findByQueryFilters(filters, selectFields, orderBy);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Same as {@link #getList}. */
	protected List<E> findByQueryBuilder(EntityQueryBuilder<E> queryBuilder, CachedEntityMatcher<E> cachedEntityMatcher,
			Object parameter, boolean checkCache) {
		// The matcher, the parameter and the checkCache flag pass through untouched to getList.
		return getList(queryBuilder, cachedEntityMatcher, parameter, checkCache);
	}

	/**
	 * Runs the query of the builder; entities of this command are already in the database, so the
	 * matcher has nothing more to add.
	 */
	protected List<E> getList(EntityQueryBuilder<E> queryBuilder, CachedEntityMatcher<E> cachedEntityMatcher,
			Object parameter, boolean checkCache) {
		// A subclass that overrides getList also changes findByQueryBuilder with a matcher, since
		// that method delegates here.
		return findByQueryBuilder(queryBuilder);
	}

	/**
	 * Runs the SQL (its first column, or the column fid, holds the entity ids) and loads the
	 * entities found, in the order of the result.
	 */
	protected List<E> findEntityBySQLFilter(String sql, Object[] params) {
		// A LinkedHashSet keeps the SQL's row order while dropping repeated ids; for example, rows
		// 7, 3, 7 give ids 7, 3.
		Set<Long> ids = new LinkedHashSet<>();
		// The DataSet is closed by try-with-resources even if reading a row fails. The query runs
		// on the workflow route under an algo key named after this manager's class.
		try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql, params)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				// Ids are read from the column named fid, and rows whose fid is null are skipped.
				Long id = row.getLong("fid");
				if (id != null) {
					ids.add(id);
				}
			}
		}
		// No ids means no second query at all.
		if (ids.isEmpty()) {
			return new ArrayList<>(0);
		}
		// The entities are loaded by id through the ORM with every default field, since the SQL
		// only supplied ids.
		List<E> found = findByQueryFilters(new QFilter[] { new QFilter("id", "in", ids) });
		List<E> ordered = new ArrayList<>(found.size());
		// The "in" load gives no order guarantee, so the result is rebuilt in SQL order by
		// scanning the loaded list for each id. Ids with no loaded entity are left out, and the
		// scan costs ids times entities comparisons. For example, SQL ids 7, 3 and loaded entities
		// 3, 7 return entity 7 then entity 3.
		for (Long id : ids) {
			for (E entity : found) {
				if (id.equals(entity.getId())) {
					ordered.add(entity);
					break;
				}
			}
		}
		return ordered;
	}

	protected E findDBOneByCondition(String sql, Object[] params) {
		// The first entity in SQL order, or null when the SQL finds no id or no entity exists for
		// the ids found.
		List<E> list = findEntityBySQLFilter(sql, params);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public EntityQueryBuilder<E> createQueryBuilder() {
		// A new builder preset with this manager's entity number and default fields.
		return new EntityQueryBuilder<>(getEntityName(), getSelectFields());
	}

	@Override
	public EntityQueryBuilder<E> createQueryBuilder(ProcessEngineConfigurationImpl processEngineConfiguration) {
		// The configuration argument is not read, so the result matches the no-argument form.
		return new EntityQueryBuilder<>(getEntityName(), getSelectFields());
	}

	@Override
	public boolean exist(Long id) {
		// An empty id returns false without touching the database.
		return WfUtils.isNotEmpty(id) && QueryServiceHelper.exists(getEntityName(), new QFilter[] { new QFilter("id", "=", id) });
	}

	@Override
	public boolean exist(QFilter[] filters) {
		// Unlike exist(Long), no check runs before the query.
		return QueryServiceHelper.exists(getEntityName(), filters);
	}

	@Override
	public Long countByFilter(String field, QFilter[] filters, boolean distinct) {
		// Every matching row's field is fetched and counted in memory, so the cost grows with the
		// number of rows rather than being a database count.
		DynamicObjectCollection rows = QueryServiceHelper.query(getEntityName(), field, filters);
		if (!distinct) {
			return (long) rows.size();
		}
		// Distinct counting collects the values in a HashSet, so equal values count once and all
		// nulls count as one. For example, values A, A, B, null give 4 without distinct and 3 with
		// it.
		Set<Object> values = new HashSet<>();
		for (DynamicObject row : rows) {
			values.add(row.get(field));
		}
		return (long) values.size();
	}

	protected List<E> toEntities(DynamicObject[] objects) {
		// A null array yields an empty list, never null.
		List<E> entities = new ArrayList<>(objects == null ? 0 : objects.length);
		if (objects != null) {
			for (DynamicObject object : objects) {
				entities.add(toEntity(object));
			}
		}
		return entities;
	}

	@SuppressWarnings("unchecked")
	protected E toEntity(DynamicObject object) {
		DbSqlSession session = getDbSqlSession();
		if (session != null) {
			// The session is asked for an instance with the same entity number and primary key,
			// which keeps one object per row inside a command.
			Entity cached = session.getCachedEntity(getEntityName(), object.getPkValue());
			// The cached instance wins only when its data has every property the new load has; in
			// that case its in-memory state is returned and the freshly loaded values are
			// discarded. For example, a cached entity with fields id,name and a load of
			// id,name,state fails the test, so a new entity replaces it.
			if (cached != null && hasAllFields(cached.getDynamicObject(), object)) {
				return (E) cached;
			}
		}
		// Otherwise a new entity wraps the loaded data and is marked inserted, since its row
		// already exists. It is then placed in the session so that later loads of the same row
		// return it.
		E entity = create(object);
		entity.setInserted(true);
		if (session != null) {
			session.cacheEntity(getEntityName(), entity);
		}
		return entity;
	}

	/** Whether the cached data holds every field of the freshly loaded data. */
	private static boolean hasAllFields(DynamicObject cached, DynamicObject loaded) {
		// A cached entity without data never counts as covering the load.
		if (cached == null) {
			return false;
		}
		// Only property names are compared, not values, and properties of the cached data that the
		// load lacks do not matter.
		for (IDataEntityProperty property : loaded.getDataEntityType().getProperties()) {
			if (cached.getDataEntityType().getProperty(property.getName()) == null) {
				return false;
			}
		}
		return true;
	}

	/** The session of the running command, or null outside a command. */
	protected DbSqlSession getDbSqlSession() {
		CommandContext commandContext = Context.getCommandContext();
		// Callers treat null as being outside a command and skip every session step.
		return commandContext == null ? null : commandContext.getDbSqlSession();
	}

	// ---- writes -------------------------------------------------------------------------------

	@Override
	public void insert(E entity) {
		// Fires the create events by default.
		insert(entity, true);
	}

	@Override
	public void insert(E entity, boolean fireCreateEvent) {
		// The row is saved before the entity is flagged and cached, so a failing save leaves the
		// entity unflagged, uncached and without events.
		save(entity);
		entity.setInserted(true);
		DbSqlSession session = getDbSqlSession();
		if (session != null) {
			session.cacheEntity(getEntityName(), entity);
		}
		// Events need a dispatcher that exists and is enabled, and ENTITY_CREATED always goes out
		// before ENTITY_INITIALIZED.
		if (fireCreateEvent && getEventDispatcher() != null && getEventDispatcher().isEnabled()) {
			getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED, entity));
			getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_INITIALIZED, entity));
		}
	}

	@Override
	public E update(E entity) {
		return update(entity, true);
	}

	/** The engine has no update event, so the flag only tells subclasses. */
	@Override
	public E update(E entity, boolean fireUpdateEvent) {
		// Same order as insert: save first, then flag the entity as updated and put it in the
		// session, with no event dispatched.
		save(entity);
		entity.setUpdated(true);
		DbSqlSession session = getDbSqlSession();
		if (session != null) {
			session.cacheEntity(getEntityName(), entity);
		}
		// The instance passed in is the one returned.
		return entity;
	}

	protected void save(E entity) {
		// The entity must carry its dynamic object; otherwise this fails with an
		// IllegalStateException naming the entity number, before any database call.
		DynamicObject object = entity.getDynamicObject();
		if (object == null) {
			throw new IllegalStateException("entity without data: " + getEntityName());
		}
		// A one-element batch is written through the ORM save helper, which serves both insert and
		// update.
		SaveServiceHelper.save(new DynamicObject[] { object });
	}

	@Override
	public void delete(Long id) {
		// The entity is loaded first, with all default fields, so that delete can fire its event
		// with it. An id with no row does nothing.
		E entity = findById(id);
		if (entity != null) {
			delete(entity);
		}
	}

	@Override
	public void delete(E entity) {
		delete(entity, true);
	}

	@Override
	public void delete(E entity, boolean fireDeleteEvent) {
		// A null entity or an empty id returns quietly, with no delete and no event.
		if (entity == null || WfUtils.isEmpty(entity.getId())) {
			return;
		}
		// The row is removed by id at once, and only afterwards is the entity flagged deleted.
		DeleteServiceHelper.delete(getEntityName(), new QFilter[] { new QFilter("id", "=", entity.getId()) });
		entity.setDeleted(true);
		DbSqlSession session = getDbSqlSession();
		if (session != null) {
			// The session key is the dynamic object's primary key when the entity has data, else
			// the entity id, which is the same key toEntity looks instances up by.
			session.removeEntity(getEntityName(), entity.getDynamicObject() == null ? entity.getId() : entity.getDynamicObject().getPkValue());
		}
		if (fireDeleteEvent && getEventDispatcher() != null && getEventDispatcher().isEnabled()) {
			// Only ENTITY_DELETED is dispatched, under the same dispatcher checks as insert.
			getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, entity));
		}
	}

	@Override
	public void deleteByFilters(QFilter[] filters) {
		// A bulk delete by filters loads no entities, so no event is fired, no deleted flag is set
		// and no session entry is removed.
		DeleteServiceHelper.delete(getEntityName(), filters);
	}

	/** Queues the batch SQL on the command's session; it runs when the command context flushes. */
	@Override
	public void addBatchSQLInfo(BatchSQLInfo info) {
		DbSqlSession session = getDbSqlSession();
		// Outside a command there is no session to queue on, so the batch runs at once with its
		// SQL, parameters and batch size.
		if (session == null) {
			WfUtils.executeBatch(info.getSql(), info.getParams(), info.getBatchSize());
		} else {
			session.addBatchSQLInfo(info);
		}
	}

	// ---- engine access ------------------------------------------------------------------------

	protected String createAlgoKey() {
		// The key carries this manager's runtime class name, so each subclass queries under its
		// own key.
		return WfUtils.createAlgoKey(getClass().getName());
	}

	public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		return processEngineConfiguration;
	}

	protected CommandContext getCommandContext() {
		// May be null outside a command, as getDbSqlSession allows.
		return Context.getCommandContext();
	}

	protected ActivitiEventDispatcher getEventDispatcher() {
		// May be null; insert and delete check for that before dispatching.
		return processEngineConfiguration.getEventDispatcher();
	}

	protected Clock getClock() {
		return processEngineConfiguration.getClock();
	}

	protected HistoryManager getHistoryManager() {
		return processEngineConfiguration.getHistoryManager();
	}

	protected boolean isExecutionRelatedEntityCountEnabledGlobally() {
		// Engine-wide switch; isExecutionRelatedEntityCountEnabled below also needs the
		// execution's own flag.
		return processEngineConfiguration.isExecutionRelatedEntityCountEnabled();
	}

	protected boolean isExecutionRelatedEntityCountEnabled(Object execution) {
		// All three must hold: the object implements CountingExecutionEntity, the global switch is
		// on, and the execution's own isCountEnabled is true. A null or any other type gives
		// false.
		return execution instanceof CountingExecutionEntity && isExecutionRelatedEntityCountEnabledGlobally()
				&& ((CountingExecutionEntity) execution).isCountEnabled();
	}

	protected TaskEntityManager getTaskEntityManager() {
		// Each sibling accessor below reads the manager from the configuration on every call, so a
		// manager replaced in the configuration is seen at once.
		return processEngineConfiguration.getTaskEntityManager();
	}

	protected ExecutionEntityManager getExecutionEntityManager() {
		return processEngineConfiguration.getExecutionEntityManager();
	}

	protected IdentityLinkEntityManager getIdentityLinkEntityManager() {
		return processEngineConfiguration.getIdentityLinkEntityManager();
	}

	protected HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
		return processEngineConfiguration.getHistoricTaskInstanceEntityManager();
	}

	protected HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
		return processEngineConfiguration.getHistoricActivityInstanceEntityManager();
	}

	protected HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
		return processEngineConfiguration.getHistoricIdentityLinkEntityManager();
	}

	protected HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
		return processEngineConfiguration.getHistoricProcessInstanceEntityManager();
	}

	protected ResourceEntityManager getResourceEntityManager() {
		return processEngineConfiguration.getResourceEntityManager();
	}

	protected ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
		return processEngineConfiguration.getProcessDefinitionEntityManager();
	}

	protected JobEntityManager getJobEntityManager() {
		return processEngineConfiguration.getJobEntityManager();
	}

	protected DynamicConfigSchemeEntityManager getDynamicConfigSchemeEntityManager() {
		return processEngineConfiguration.getDynamicConfigSchemeEntityManager();
	}

	protected TimerJobEntityManager getTimerJobEntityManager() {
		return processEngineConfiguration.getTimerJobEntityManager();
	}

	protected RuleTaskRelationEntityManager getRuleTaskRelationEntityManager() {
		return processEngineConfiguration.getRuleTaskRelationEntityManager();
	}

	protected TaskHandleLogEntityManager getTaskHandleLogEntityManager() {
		return processEngineConfiguration.getTaskHandleLogEntityManager();
	}

	protected CommentEntityManager getCommentEntityManager() {
		return processEngineConfiguration.getCommentEntityManager();
	}

	protected HiUserActInstEntityManager getHiUserActInstEntityManager() {
		return processEngineConfiguration.getHiUserActInstEntityManager();
	}

	protected ModelEntityManager getModelEntityManager() {
		return processEngineConfiguration.getModelEntityManager();
	}

	protected HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
		return processEngineConfiguration.getHistoricVariableInstanceEntityManager();
	}

	protected EventSubscriptionEntityManager getEventSubscriptionEntityManager() {
		return processEngineConfiguration.getEventSubscriptionEntityManager();
	}

	protected CirculateRelationEntityManager getCirculateRelationEntityManager() {
		return processEngineConfiguration.getCirculateRelationEntityManager();
	}

	protected BaseDataRefRecordManager getBaseDataRefRecordManager() {
		return processEngineConfiguration.getBaseDataRefRecordManager();
	}

	protected RoleEntityManager getRoleEntityManager() {
		return processEngineConfiguration.getRoleEntityManager();
	}

	protected FailedJobEntityManager getFailedJobEntityManager() {
		return processEngineConfiguration.getFailedJobEntityManager();
	}

	protected ProcessInfoEntityManager getProcessInfoEntityManager() {
		return processEngineConfiguration.getProcessInfoEntityManager();
	}

	protected ExeConversionEntityManager getExeConversionEntityManager() {
		return processEngineConfiguration.getExeConversionEntityManager();
	}

	protected DynamicResourceEntityManager getDynamicResourceEntityManager() {
		return processEngineConfiguration.getDynamicResourceEntityManager();
	}

	protected DelegateSettingEntityManager getDelegateSettingEntityManager() {
		return processEngineConfiguration.getDelegateSettingEntityManager();
	}

	protected DeadLetterJobEntityManager getDeadLetterJobEntityManager() {
		return processEngineConfiguration.getDeadLetterJobEntityManager();
	}

	protected ConditionalRuleEntityManager getConditionRuleEntityManager() {
		return processEngineConfiguration.getConditionRuleEntityManager();
	}

	protected ProcessDefinitionInfoEntityManager getProcessDefinitionInfoEntityManager() {
		return processEngineConfiguration.getProcessDefinitionInfoEntityManager();
	}

	protected ProcessConfigEntityManager getProcessConfigEntityManager() {
		return processEngineConfiguration.getProcessConfigEntityManager();
	}

	protected BillSubjectModelEntityManager getBillSubjectModelEntityManager() {
		return processEngineConfiguration.getBillSubjectModelEntityManager();
	}

	protected VariableInstanceEntityManager getVariableInstanceEntityManager() {
		return processEngineConfiguration.getVariableInstanceEntityManager();
	}

	protected SuspendedJobEntityManager getSuspendedJobEntityManager() {
		return processEngineConfiguration.getSuspendedJobEntityManager();
	}

	protected ProcessCategoryEntityManager getProcessCategoryEntityManager() {
		return processEngineConfiguration.getProcessCategoryEntityManager();
	}

	protected TaskCenterNavigationEntityManager getTaskCenterNavigationEntityManager() {
		return processEngineConfiguration.getTaskCenterNavigationEntityManager();
	}

	protected ParticipantModelEntityManager getParticipantModelEntityManager() {
		return processEngineConfiguration.getParticipantModelEntityManager();
	}

	protected ParticipantModelCfgEntityManager getParticipantModelCfgEntityManager() {
		return processEngineConfiguration.getParticipantModelCfgEntityManager();
	}

	protected OrgTypeEntityManager getOrgTypeEntityManager() {
		return processEngineConfiguration.getOrgTypeEntityManager();
	}

	protected OperationLogEntityManager getOperationLogEntityManager() {
		return processEngineConfiguration.getOperationLogEntityManager();
	}

	protected HistoricDynamicResourceEntityManager getHistoricDynamicResourceEntityManager() {
		return processEngineConfiguration.getHistoricDynamicResourceEntityManager();
	}

	/**
	 * These two managers for event jobs come from the same configuration as the workflow managers.
	 */
	protected EvtJobEntityManager getEvtJobEntityManager() {
		return processEngineConfiguration.getEvtJobEntityManager();
	}

	protected EvtTimerJobEntityManager getEvtTimerJobEntityManager() {
		return processEngineConfiguration.getEvtTimerJobEntityManager();
	}

	protected AuditPointInstanceEntityManager getAuditPointInstanceEntityManager() {
		return processEngineConfiguration.getAuditPointInstanceEntityManager();
	}

	protected WorksTransferLogEntityManager getWorksTransferLogEntityManager() {
		return processEngineConfiguration.getWorksTransferLogEntityManager();
	}

	protected TaskToDoGroupEntityManager getTaskToDoGroupEntityManager() {
		return processEngineConfiguration.getTaskToDoGroupEntityManager();
	}

	protected TaskMarkEntityManager getTaskMarkEntityManager() {
		return processEngineConfiguration.getTaskMarkEntityManager();
	}

	protected ResourceRelationEntityManager getResourceRelationEntityManager() {
		return processEngineConfiguration.getResourceRelationEntityManager();
	}

	protected ModelModifyLogEntityManager getModifyLogEntityManager() {
		return processEngineConfiguration.getModifyLogEntityManager();
	}

	protected ModelDataChangeLogEntityManager getModelDataChangeLogEntityManager() {
		return processEngineConfiguration.getModelDataChangeLogEntityManager();
	}

	protected HistoricFeedbackEntityManager getHistoricFeedbackEntityManager() {
		return processEngineConfiguration.getHistoricFeedbackEntityManager();
	}

	protected HistoricConditionRuleInstanceEntityManager getHistoricConditionRuleInstanceEntityManager() {
		return processEngineConfiguration.getHistoricConditionRuleInstanceEntityManager();
	}

	protected HistoricAttachmentEntityManager getHistoricAttachmentEntityManager() {
		return processEngineConfiguration.getHistoricAttachmentEntityManager();
	}

	protected FeedbackEntityManager getFeedbackEntityManager() {
		return processEngineConfiguration.getFeedbackEntityManager();
	}

	protected EventLogEntryEntityManager getEventLogEntryEntityManager() {
		return processEngineConfiguration.getEventLogEntryEntityManager();
	}

	protected DurationDetailEntityManager getDurationDetailEntityManager() {
		return processEngineConfiguration.getDurationDetailEntityManager();
	}

	protected BillPageAttributeConfigEntityManager getBillPageAttributeConfigEntityManager() {
		return processEngineConfiguration.getBillPageAttributeConfigEntityManager();
	}
}
