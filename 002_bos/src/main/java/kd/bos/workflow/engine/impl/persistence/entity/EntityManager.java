/*
 * Sets out the contract each entity manager fulfils for one entity type E, stored under the entity
 * name that getEntityName returns. Entities come from create, either new or built on a given
 * DynamicObject. They are read by id, by arrays of QFilter or through an EntityQueryBuilder from
 * createQueryBuilder, tested with exist and counted with countByFilter. Writes go through insert,
 * update and delete, whose boolean overloads decide whether the create, update or delete event
 * fires, and deleteByFilters removes rows by condition rather than by entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;

/**
 * Finds, inserts, updates and deletes the entities of one entity number.
 */
public interface EntityManager<E extends Entity> {

	E create();

	E create(DynamicObject dynamicObject);

	String getEntityName();

	String getSelectFields();

	E findById(Long id);

	E findById(Long id, String selectFields);

	List<E> findByQueryFilters(QFilter[] filters);

	List<E> findByQueryFilters(QFilter[] filters, boolean useCache);

	List<E> findByQueryFilters(QFilter[] filters, String selectFields);

	List<E> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy);

	List<E> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy, boolean useCache);

	List<E> findByQueryBuilder(EntityQueryBuilder<E> queryBuilder);

	E findOneByCondition(EntityQueryBuilder<E> queryBuilder);

	EntityQueryBuilder<E> createQueryBuilder();

	EntityQueryBuilder<E> createQueryBuilder(ProcessEngineConfigurationImpl processEngineConfiguration);

	boolean exist(Long id);

	boolean exist(QFilter[] filters);

	Long countByFilter(String field, QFilter[] filters, boolean distinct);

	void insert(E entity);

	void insert(E entity, boolean fireCreateEvent);

	E update(E entity);

	E update(E entity, boolean fireUpdateEvent);

	void delete(Long id);

	void delete(E entity);

	void delete(E entity, boolean fireDeleteEvent);

	void deleteByFilters(QFilter[] filters);

	/** Batch SQL to run when the running command ends (at once outside a command). */
	void addBatchSQLInfo(BatchSQLInfo info);

}
