package kd.bos.workflow.engine.impl.persistence;

import java.util.Collection;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Tells whether an entity held by the command context (not yet read from the database) belongs
 * to the result of a query with the given parameter.
 */
public interface CachedEntityMatcher<E extends Entity> {

	/**
	 * Return true to keep the entity in the result. Both collections are passed for matchers that
	 * decide against what the query already found.
	 */
	boolean isRetained(Collection<E> databaseEntities, Collection<E> cachedEntities, E entity, Object param);

}
