/*
 * Tests whether a cached comment matches a lookup by task id and type taken from a map parameter;
 * it matches only when both entity values are non-null and equal the map's.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class CommentsByTaskIdMatcher extends CachedEntityMatcherAdapter<CommentEntity> {
    public CommentsByTaskIdMatcher() {
    }

    @Override
    public boolean isRetained(CommentEntity entity, Object param) {
        // Unchecked cast: a non-Map parameter throws ClassCastException, and a null one fails at
        // get.
        Map<String, Object> paramMap = (Map) param;
        Object taskId = paramMap.get("taskId");
        Object type = paramMap.get("type");
        return entity.getTaskId() != null && entity.getTaskId().equals(taskId) && entity.getType() != null && entity.getType().equals(type);
    }
}
