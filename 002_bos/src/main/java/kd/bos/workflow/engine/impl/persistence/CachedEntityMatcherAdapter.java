package kd.bos.workflow.engine.impl.persistence;

import java.util.Collection;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Matcher that decides on the entity and the query parameter alone.
 */
public abstract class CachedEntityMatcherAdapter<E extends Entity> implements CachedEntityMatcher<E> {

	/**
	 * Both collections are ignored here. Only the entity and the parameter count.
	 */
	@Override
	public boolean isRetained(Collection<E> databaseEntities, Collection<E> cachedEntities, E entity, Object param) {
		return isRetained(entity, param);
	}

	public abstract boolean isRetained(E entity, Object param);

}
