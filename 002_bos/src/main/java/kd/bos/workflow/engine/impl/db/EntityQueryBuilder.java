package kd.bos.workflow.engine.impl.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Carries the entity number, the fields to load, the filters and the order of a query that an
 * entity manager runs.
 */
public class EntityQueryBuilder<E> {

	private final String entityName;
	private String selectFields;
	private final List<QFilter> filters = new ArrayList<>();
	private String orderBy;

	public EntityQueryBuilder(String entityName, String selectFields) {
		this.entityName = entityName;
		this.selectFields = selectFields;
	}

	/** Adds the filter property = value. */
	public EntityQueryBuilder<E> addFilter(String property, Object value) {
		return addFilter(property, "=", value);
	}

	/**
	 * compareType as QFilter takes it, e.g. "=".
	 */
	public EntityQueryBuilder<E> addFilter(String property, String compareType, Object value) {
		filters.add(new QFilter(property, compareType, value));
		return this;
	}

	/**
	 * A null filter is ignored, so an optional filter can be passed without a check.
	 */
	public EntityQueryBuilder<E> addFilter(QFilter filter) {
		if (filter != null) {
			filters.add(filter);
		}
		return this;
	}

	/** The order clause, e.g. "createDate desc". */
	public EntityQueryBuilder<E> orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	/**
	 * Replaces the fields given to the constructor.
	 */
	public EntityQueryBuilder<E> setSelectFields(String selectFields) {
		this.selectFields = selectFields;
		return this;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public String getOrderBy() {
		return orderBy;
	}

	/**
	 * A new array each call, in the order the filters were added; changing it leaves the builder
	 * as it is.
	 */
	public QFilter[] getFilters() {
		return filters.toArray(new QFilter[0]);
	}
}
